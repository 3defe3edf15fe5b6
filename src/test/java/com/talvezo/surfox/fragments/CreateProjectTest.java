/*
 * Drives the project creation screen end to end on the signed-in start that ProjectScreensBase
 * builds. The first test goes from the first list row into the project list, then through the new
 * action, the name field, the contact list and the photo pager. It then checks what the done
 * action leaves in the database and on storage. The second test makes the full-size copy fail and
 * checks that the screen reports it and stays open. Each step is read back through current(),
 * menuItem() and page(), and the gallery and camera answers come from galleryPicks() and
 * cameraTakes().
 */
package com.talvezo.surfox.fragments;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.talvezo.surfox.R;
import com.talvezo.surfox.database.model.Project;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.helpers.SurfoxHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 11: a new project with a picked contact and photos from the gallery and the camera. */
public class CreateProjectTest extends ProjectScreensBase {

    @Test
    public void newProjectIsSavedWithItsImages() throws Exception {
        tapRow(0);
        assertTrue(current() instanceof ProjectListFragment);
        assertTrue(tapMenu(R.id.action_new));
        assertTrue(current() instanceof CreateProjectFragment);
        // Done needs a name, a contact and at least one photo together; each later check takes
        // away or restores just one of the three and expects done to follow.
        assertFalse(menuItem(R.id.action_done).isEnabled());

        ViewPager pager = (ViewPager) current().getView().findViewById(R.id.create_project_pager);
        page(pager).findViewById(R.id.button_choose_photo).performClick();
        galleryPicks(640, 480);
        idleFor(500);
        EditText name = (EditText) current().getView().findViewById(R.id.new_project_name);
        name.setText("Tank T-14");
        assertFalse(menuItem(R.id.action_done).isEnabled());

        current().getView().findViewById(R.id.new_contact_name).performClick();
        idleFor(500);
        assertTrue(current() instanceof ContactListFragment);
        tapRow(0);
        assertTrue(current() instanceof CreateProjectFragment);
        // After the return from the contact list, the pager and the name field are looked up again
        // instead of reused, because the screen's views are rebuilt on return.
        pager = (ViewPager) current().getView().findViewById(R.id.create_project_pager);
        // One picked photo gives two pages. After the delete below, the count is 1 and done turns
        // off, so the extra page carries no photo.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(menuItem(R.id.action_done).isEnabled());
        name = (EditText) current().getView().findViewById(R.id.new_project_name);
        name.setText("");
        assertFalse(menuItem(R.id.action_done).isEnabled());
        name.setText("Tank T-14");
        assertTrue(menuItem(R.id.action_done).isEnabled());
        page(pager).findViewById(R.id.button_delete_photo).performClick();
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(menuItem(R.id.action_done).isEnabled());

        page(pager).findViewById(R.id.button_choose_photo).performClick();
        galleryPicks(640, 480);
        idleFor(500);
        // The second photo goes on page 1, the page after the new gallery photo. Without a smooth
        // scroll, page() can find it after the idle.
        pager.setCurrentItem(1, false);
        idleFor(500);
        page(pager).findViewById(R.id.button_take_photo).performClick();
        // A portrait 480 x 640 shot, so the checks below read width 640 from the gallery picture
        // and height 640 from the camera one.
        cameraTakes(480, 640);
        idleFor(500);
        assertTrue(tapMenu(R.id.action_done));

        waitFor(() -> current() instanceof ProjectListFragment);
        final RecyclerView list = (RecyclerView) current().getView().findViewById(R.id.item_list);
        // Two rows: the seeded project pr-1 and the new one.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        Project created = data.select(Project.class).where(Project.NAME.eq("Tank T-14")).get().first();
        assertEquals("NEW", created.getStatus());
        // co-1 is the first row tapped in the contact list, and cu-1 is the only seeded customer.
        assertEquals("co-1", created.getContact().getId());
        assertEquals("cu-1", created.getCustomer().getId());
        List<ProjectImage> images = created.getProjectImageList();
        assertEquals(2, images.size());
        assertEquals(640, images.get(0).getWidth());
        assertEquals(640, images.get(1).getHeight());
        for (ProjectImage image : images) {
            assertEquals("NEW", image.getStatus());
            // Each saved image has both a display-size file and a full-size file under its id.
            assertTrue(new File(SurfoxHandler.getImagePath(app, image.getId())).exists());
            assertTrue(new File(SurfoxHandler.getFullSizeImagePath(app, image.getId())).exists());
        }
    }

    @Test
    public void aPhotoThatCannotBeSavedIsReported() throws Exception {
        tapRow(0);
        assertTrue(tapMenu(R.id.action_new));
        ((EditText) current().getView().findViewById(R.id.new_project_name)).setText("Tank T-15");
        current().getView().findViewById(R.id.new_contact_name).performClick();
        idleFor(500);
        // Row 0 of the contact list, co-1, fills the contact before any photo is picked, so only
        // the photo save can fail.
        tapRow(0);
        ViewPager pager = (ViewPager) current().getView().findViewById(R.id.create_project_pager);

        page(pager).findViewById(R.id.button_choose_photo).performClick();
        galleryPicks(640, 480);
        idleFor(500);
        // The storage refuses the full-size copy: a file stands where its folder goes.
        new File(app.getFilesDir(), "fullsize").createNewFile();
        assertTrue(tapMenu(R.id.action_done));
        waitFor(() -> app.getString(R.string.error_creating_project).equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog, shown while saving, is closed again after the failure, and the form
        // stays on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(current() instanceof CreateProjectFragment);
    }
}
