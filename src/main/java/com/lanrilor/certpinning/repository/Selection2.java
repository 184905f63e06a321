package com.lanrilor.certpinning.repository;

import android.support.annotation.RestrictTo;

/**
 * Specifies criteria for selecting data from host database.
 * @exclude
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Selection2 extends Criteria {
}
