package com.lanrilor.certpinning.repository;

import android.support.annotation.RestrictTo;

/**
 * Specifies criteria for selecting data from host database.
 * @exclude
 */
@RestrictTo
public interface Selection2 extends Criteria {
}
