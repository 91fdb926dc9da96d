package com.ixnotix.applock;

import static com.ixnotix.applock.TestSupport.app;
import static com.ixnotix.applock.TestSupport.idle;
import static com.ixnotix.applock.TestSupport.nextStarted;
import static com.ixnotix.applock.TestSupport.startNext;
import static com.ixnotix.applock.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import com.app.common.AppUtils;
import com.app.database.DbColumns;
import com.app.database.VaultDatabase;
import com.app.photovault.PhotoDetailAddVaultActivity;
import com.app.photovault.PhotoDetailRemoveFromVaultActivity;
import com.app.photovault.PhotoVaultActivity;
import com.app.photovault.PhotovaultFolderActivity;
import com.app.videovault.VideoDetailAddVaultActivity;
import com.app.videovault.VideoDetailRemoveFromVaultActivity;
import com.app.videovault.VideoVaultActivity;
import com.app.videovault.VideoVaultFolderActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VaultTest.AnsweringMediaScanner.class)
public class VaultTest {

    @Implements(MediaScannerConnection.class)
    public static class AnsweringMediaScanner {
        static final List<String> scanned = new ArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String p : paths) {
                scanned.add(p);
                if (callback != null) callback.onScanCompleted(p, null);
            }
        }
    }

    /** The device's MediaStore: DATA paths per kind ("images", "video"). */
    public static class FakeMediaStore extends ContentProvider {
        static final List<String> images = new ArrayList<>();
        static final List<String> videos = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID});
            List<String> rows = uri.getPathSegments().contains("video") ? videos : images;
            for (int i = 0; i < rows.size(); i++) c.addRow(new Object[] {rows.get(i), i + 1});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File ext;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ext = Environment.getExternalStorageDirectory();
        FakeMediaStore.images.clear();
        FakeMediaStore.videos.clear();
        AnsweringMediaScanner.scanned.clear();
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
    }

    @Test
    public void photosAreHiddenInTheVaultAndRestored() throws Exception {
        File a = media("DCIM/Camera/a.jpg"), b = media("DCIM/Camera/b.jpg");
        FakeMediaStore.images.add(a.getPath());
        FakeMediaStore.images.add(b.getPath());

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        dashboard.findViewById(R.id.lnrphotovault).performClick();
        PhotoVaultActivity vault = startNext(PhotoVaultActivity.class);
        waitFor("empty vault message", () -> vault.findViewById(R.id.txterrormsg).getVisibility() == View.VISIBLE);
        assertEquals(vault.getString(R.string.vault_empty_photos),
                ((TextView) vault.findViewById(R.id.txterrormsg)).getText().toString());

        vault.findViewById(R.id.imgadd).performClick();
        Intent folderIntent = nextStarted(PhotovaultFolderActivity.class);
        PhotovaultFolderActivity folders = Robolectric.buildActivity(PhotovaultFolderActivity.class, folderIntent).setup().get();
        AdapterView<?> folderGrid = folders.findViewById(R.id.gridview);
        waitFor("image folders listed", () -> folderGrid.getAdapter().getCount() == 1);
        assertEquals("Camera (2)", label(folderGrid, 0));

        tap(folderGrid, 0);
        Intent addIntent = nextStarted(PhotoDetailAddVaultActivity.class);
        PhotoDetailAddVaultActivity add = Robolectric.buildActivity(PhotoDetailAddVaultActivity.class, addIntent).setup().get();
        assertEquals("Camera", ((TextView) add.findViewById(R.id.txttitle)).getText().toString());
        add.findViewById(R.id.txtselectall).performClick();
        add.findViewById(R.id.txtaddtovault).performClick();
        confirm();
        waitFor("add screen closes after the scan", add::isFinishing);

        String vaultDir = AppUtils.getPhotoVaultPath();
        assertTrue(vaultDir.startsWith(ext.getPath() + "/.Applock/PhotoVault"));
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(new File(vaultDir, "a").exists());
        assertTrue(new File(vaultDir, "b").exists());
        assertEquals(2, vaultRows("local_photo_vault"));

        returnResult(folders, addIntent, add);
        assertTrue(folders.isFinishing());
        returnResult(vault, folderIntent, folders);
        AdapterView<?> vaultGrid = vault.findViewById(R.id.gridview);
        waitFor("album in the vault", () -> vaultGrid.getAdapter().getCount() == 1);
        assertEquals("Camera (2)", label(vaultGrid, 0));
        assertEquals(View.GONE, vault.findViewById(R.id.txterrormsg).getVisibility());

        tap(vaultGrid, 0);
        Intent removeIntent = nextStarted(PhotoDetailRemoveFromVaultActivity.class);
        PhotoDetailRemoveFromVaultActivity remove =
                Robolectric.buildActivity(PhotoDetailRemoveFromVaultActivity.class, removeIntent).setup().get();
        AdapterView<?> photos = remove.findViewById(R.id.gridview);
        assertEquals(2, photos.getAdapter().getCount());
        tap(photos, 0);
        remove.findViewById(R.id.txtremovetovault).performClick();
        confirm();
        waitFor("remove screen closes after the scan", remove::isFinishing);

        assertTrue("the chosen photo is back in its folder as .jpg", a.exists() && !b.exists());
        assertEquals(1, vaultRows("local_photo_vault"));
        returnResult(vault, removeIntent, remove);
        waitFor("album shrinks", () -> vaultGrid.getAdapter().getCount() == 1 && "Camera (1)".equals(label(vaultGrid, 0)));
    }

    @Test
    public void videosAreHiddenInTheVaultAndRestored() throws Exception {
        File v = media("Movies/Trips/clip.mp4");
        FakeMediaStore.videos.add(v.getPath());
        FakeMediaStore.images.add(media("DCIM/Camera/a.jpg").getPath());

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        idle();
        dashboard.findViewById(R.id.lnrvideovalult).performClick();
        VideoVaultActivity vault = startNext(VideoVaultActivity.class);
        waitFor("empty vault message", () -> vault.findViewById(R.id.txterrormsg).getVisibility() == View.VISIBLE);
        assertEquals(vault.getString(R.string.vault_empty_videos),
                ((TextView) vault.findViewById(R.id.txterrormsg)).getText().toString());

        vault.findViewById(R.id.imgadd).performClick();
        Intent folderIntent = nextStarted(VideoVaultFolderActivity.class);
        VideoVaultFolderActivity folders = Robolectric.buildActivity(VideoVaultFolderActivity.class, folderIntent).setup().get();
        AdapterView<?> folderGrid = folders.findViewById(R.id.gridview);
        waitFor("video folders listed", () -> folderGrid.getAdapter().getCount() == 1);
        assertEquals("Trips (1)", label(folderGrid, 0));

        tap(folderGrid, 0);
        Intent addIntent = nextStarted(VideoDetailAddVaultActivity.class);
        VideoDetailAddVaultActivity add = Robolectric.buildActivity(VideoDetailAddVaultActivity.class, addIntent).setup().get();
        AdapterView<?> clips = add.findViewById(R.id.gridview);
        waitFor("videos listed", () -> clips.getAdapter().getCount() == 1);
        tap(clips, 0);
        add.findViewById(R.id.txtaddtovault).performClick();
        confirm();
        waitFor("add screen closes after the scan", add::isFinishing);

        assertFalse(v.exists());
        assertTrue(new File(ext, ".Applock/VideoVault/clip").exists());
        assertEquals(1, vaultRows("local_video_vault"));
        returnResult(folders, addIntent, add);
        returnResult(vault, folderIntent, folders);
        AdapterView<?> vaultGrid = vault.findViewById(R.id.gridview);
        waitFor("album in the vault", () -> vaultGrid.getAdapter().getCount() == 1);
        assertEquals("Trips (1)", label(vaultGrid, 0));

        tap(vaultGrid, 0);
        Intent removeIntent = nextStarted(VideoDetailRemoveFromVaultActivity.class);
        VideoDetailRemoveFromVaultActivity remove =
                Robolectric.buildActivity(VideoDetailRemoveFromVaultActivity.class, removeIntent).setup().get();
        AdapterView<?> hidden = remove.findViewById(R.id.gridview);
        waitFor("hidden videos listed", () -> hidden.getAdapter().getCount() == 1);
        remove.findViewById(R.id.txtselectall).performClick();
        remove.findViewById(R.id.txtremovetovault).performClick();
        confirm();
        waitFor("remove screen closes after the scan", remove::isFinishing);

        assertTrue("video back in its folder", v.exists());
        assertEquals(0, vaultRows("local_video_vault"));
        returnResult(vault, removeIntent, remove);
        waitFor("vault empty again", () -> vault.findViewById(R.id.txterrormsg).getVisibility() == View.VISIBLE);
        assertEquals(0, vaultGrid.getAdapter().getCount());
    }

    @Test
    public void filesSharingABaseNameKeepTheirOwnVaultFiles() throws Exception {
        FakeMediaStore.images.add(media("DCIM/Camera/a.jpg").getPath());
        FakeMediaStore.images.add(media("DCIM/Camera/a.png").getPath());
        FakeMediaStore.videos.add(media("Movies/Trips/clip.mp4").getPath());
        FakeMediaStore.videos.add(media("Movies/Trips/clip.mkv").getPath());

        addAll(addScreen(PhotovaultFolderActivity.class, PhotoDetailAddVaultActivity.class));
        assertEquals(2, new File(AppUtils.getPhotoVaultPath()).list().length);
        assertEquals(2, vaultRows("local_photo_vault"));

        Activity addVideos = addScreen(VideoVaultFolderActivity.class, VideoDetailAddVaultActivity.class);
        AdapterView<?> clips = addVideos.findViewById(R.id.gridview);
        waitFor("videos listed", () -> clips.getAdapter().getCount() == 2);
        addAll(addVideos);
        assertEquals(2, new File(AppUtils.getVideoVaultPath()).list().length);
        assertEquals(2, vaultRows("local_video_vault"));
    }

    private static Activity addScreen(Class<? extends Activity> folderScreen, Class<? extends Activity> addScreen)
            throws InterruptedException {
        AdapterView<?> folderGrid = Robolectric.buildActivity(folderScreen).setup().get().findViewById(R.id.gridview);
        waitFor("folders listed", () -> folderGrid.getAdapter().getCount() == 1);
        tap(folderGrid, 0);
        return startNext(addScreen);
    }

    private static void addAll(Activity add) throws InterruptedException {
        add.findViewById(R.id.txtselectall).performClick();
        add.findViewById(R.id.txtaddtovault).performClick();
        confirm();
        waitFor("add screen closes after the scan", add::isFinishing);
    }

    @Test
    public void emptySelectionAlbumGroupingAndVanishedFiles() throws Exception {
        File a = media("DCIM/Camera/a.jpg"), b = media("Pictures/Shots/b.jpg"), c = media("DCIM/Camera/c.jpg");
        FakeMediaStore.images.add(a.getPath());
        FakeMediaStore.images.add(b.getPath());
        FakeMediaStore.images.add(c.getPath());

        PhotovaultFolderActivity folders = Robolectric.buildActivity(PhotovaultFolderActivity.class).setup().get();
        AdapterView<?> folderGrid = folders.findViewById(R.id.gridview);
        waitFor("image folders listed", () -> folderGrid.getAdapter().getCount() == 2);
        assertEquals("Camera (2)", label(folderGrid, 0));
        assertEquals("Shots (1)", label(folderGrid, 1));

        tap(folderGrid, 0);
        PhotoDetailAddVaultActivity add =
                Robolectric.buildActivity(PhotoDetailAddVaultActivity.class, nextStarted(PhotoDetailAddVaultActivity.class)).setup().get();
        AdapterView<?> photos = add.findViewById(R.id.gridview);
        assertEquals(2, photos.getAdapter().getCount());
        ShadowDialog.reset();
        add.findViewById(R.id.txtaddtovault).performClick();
        tap(photos, 1);
        tap(photos, 1);
        add.findViewById(R.id.txtaddtovault).performClick();
        add.findViewById(R.id.txtselectall).performClick();
        add.findViewById(R.id.txtselectall).performClick();
        add.findViewById(R.id.txtaddtovault).performClick();
        assertNull("nothing selected: no confirmation", ShadowDialog.getLatestDialog());
        tap(photos, 0);
        add.findViewById(R.id.txtaddtovault).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue("cancel moves nothing", a.exists() && c.exists());
        assertFalse(add.isFinishing());

        new File(ext, ".Applock/PhotoVault").mkdirs();
        write(new File(ext, ".Applock/PhotoVault/kept"));
        VaultDatabase db = new VaultDatabase(app());
        db.open();
        db.insert("local_photo_vault", row("kept", "Shots", ext + "/Pictures/Shots/"));
        db.insert("local_photo_vault", row("gone", "Shots", ext + "/Pictures/Shots/"));
        db.insert("local_photo_vault", row("lost", "Trips", ext + "/Pictures/Trips/"));
        db.close();
        PhotoVaultActivity vault = Robolectric.buildActivity(PhotoVaultActivity.class).setup().get();
        AdapterView<?> vaultGrid = vault.findViewById(R.id.gridview);
        waitFor("vault loaded", () -> vaultGrid.getAdapter().getCount() == 1);
        assertEquals("Shots (1)", label(vaultGrid, 0));
        assertEquals("rows of vanished files are deleted", 1, vaultRows("local_photo_vault"));
    }

    private File media(String relative) throws IOException {
        File f = new File(ext, relative);
        f.getParentFile().mkdirs();
        write(f);
        return f;
    }

    private static void write(File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
    }

    private static ContentValues row(String name, String folder, String original) {
        ContentValues cv = new ContentValues();
        cv.put(DbColumns.imageNameColumn, name);
        cv.put(DbColumns.folderNameColumn, folder);
        cv.put(DbColumns.originalPathColumn, original);
        return cv;
    }

    private static int vaultRows(String table) {
        VaultDatabase db = new VaultDatabase(app());
        db.open();
        Cursor c = db.query(table);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    private static String label(AdapterView<?> grid, int position) {
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(R.id.txtfoldername)).getText().toString();
    }

    private static void tap(AdapterView<?> grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void returnResult(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }
}
