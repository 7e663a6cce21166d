// Stand-in for the OneSignal push SDK: its 3.x releases ask for Google Play services versions
// that no registry reached here serves. It records the start; no notification is ever received.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    static OSInFocusDisplayOption displayOption;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        private OSInFocusDisplayOption option = OSInFocusDisplayOption.InAppAlert;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            this.option = option;
            return this;
        }

        public void init() {
            displayOption = option;
        }
    }
}
