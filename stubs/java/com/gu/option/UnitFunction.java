package com.gu.option;

/**
 * Replacement for com.gu:option (not served), only what DirectoryChooserFragment calls:
 * a function that returns nothing.
 */
public interface UnitFunction<T> {
    void apply(T value);
}
