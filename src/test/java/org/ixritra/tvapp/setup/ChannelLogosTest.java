/*
 * Builds a zip with two png entries and one text entry in a temporary folder, walks TV settings to
 * the logo upload step, types the zip's path into the file dialog and uploads it, then removes all
 * logos. The screen's logo count is compared with R.string.current_number_of_logos formatted for 2
 * after the upload and for 0 after the removal, so the text entry is expected not to count.
 */
package org.ixritra.tvapp.setup;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.ixritra.engine.EngineStartTest;
import org.ixritra.tvapp.R;
import org.ixritra.tvapp.main.MainActivity;
import org.ixritra.tvapp.main.MainActivityTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ChannelLogosTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * TV settings, Channel logos: a zip archive picked in the file dialog is uploaded to the engine,
     * whose logo count the screen then shows; Remove all logos brings it back to none.
     */
    @Test
    public void logoArchiveIsUploadedAndRemoved() throws Exception {
        File zip = folder.newFile("logos.zip");
        // The ZipOutputStream is closed at the end of the try block, which finishes the archive,
        // so the file is complete before any upload starts.
        try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for(String name: new String[] {"news.png", "sport.png", "readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[] {1, 2, 3});
            }
        }
        MainActivity activity = SetupStepsTest.start();
        SetupStepsTest.current(activity).moveToNextFragment(new TvSettingsFragment());
        BaseGuidedStepFragment logos = SetupStepsTest.click(activity, TvSettingsFragment.class, 5, ChannelLogosFragment.class);
        BaseGuidedStepFragment upload = SetupStepsTest.click(activity, ChannelLogosFragment.class, 1, UploadChannelLogosFragment.class);
        upload.onGuidedActionClicked(upload.findActionById(1));
        EngineStartTest.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("select_file_dialog") != null);
        // The dialog is found by its tag once it has been added, and getDialog gives the
        // AlertDialog whose edit text takes the path.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("select_file_dialog")).getDialog();
        MainActivityTest.findEditText(dialog.getWindow().getDecorView()).setText(zip.getPath());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting until the action's description equals the path shows that the dialog's OK has
        // been handled before Upload is clicked.
        EngineStartTest.idleUntil(() -> zip.getPath().contentEquals(String.valueOf(upload.findActionById(1).getDescription())));
        upload.onGuidedActionClicked(upload.findButtonActionById(2));
        String two = activity.getString(R.string.current_number_of_logos, 2);
        // The upload step returns to the same logos fragment instance, so its first action can be
        // polled for the new count.
        EngineStartTest.idleUntil(() -> SetupStepsTest.current(activity) == logos
                && two.contentEquals(String.valueOf(logos.findActionById(1).getDescription())));

        logos.onGuidedActionClicked(logos.findActionById(2));
        String none = activity.getString(R.string.current_number_of_logos, 0);
        EngineStartTest.idleUntil(() -> none.contentEquals(String.valueOf(logos.findActionById(1).getDescription())));
        assertEquals(none, logos.findActionById(1).getDescription().toString());
    }
}
