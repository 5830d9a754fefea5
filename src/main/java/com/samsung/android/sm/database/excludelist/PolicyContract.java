/*
 * Content URIs of the policy provider: the policy list, queried for a policy's version, and the
 * policy items, whose path ExcludeListUpdateService extends with the policy name.
 */
package com.samsung.android.sm.database.excludelist;

import android.net.Uri;
import android.provider.BaseColumns;

public class PolicyContract {
    public static final Uri BASE_URI = Uri.parse("content://com.samsung.android.sm.policy");

    public static final class PolicyList implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "policy_list");
    }

    public static final class PolicyItem implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "policy_item");
    }
}
