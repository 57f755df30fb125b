package com.norraVo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs: Robolectric's ShadowActivity keeps them in a map of its own,
 * where removeDialog doesn't dismiss, a second showDialog doesn't prepare the dialog again and
 * a rotation loses them.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // @Direct runs Activity's own showDialog, not this shadow's, so the managed dialog is
        // created and prepared again by the activity itself on every call.
        return reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, activity).removeDialog(id);
    }

    /**
     * The Reflector methods reach Activity's own code. Calling activity.showDialog from the shadow
     * instead would come back into this shadow.
     */
    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
