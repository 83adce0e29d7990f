// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs): it needs the old support library, which is not served here.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEGATIVE
}
