package com.garbevia.bestring.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbevia.bestring.kds.signin.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as a launcher would start it: the manifest's MAIN/LAUNCHER activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSignInAtTheCompanyStep() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KdsApplication);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("the manifest declares a launcher", resolved);
        launch.setClassName(app, resolved.activityInfo.name);

        SignInActivity activity = (SignInActivity) Robolectric
                .buildActivity(SignInActivity.class, launch).setup().get();

        TextView label = activity.findViewById(R.id.label1);
        assertEquals(app.getString(R.string.kds_label_company), label.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.formColumn).getVisibility());
        assertEquals(app.getString(R.string.kds_continue),
                ((Button) activity.findViewById(R.id.submit)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.build).getVisibility());
    }
}
