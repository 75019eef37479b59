/*
 * Tests picture taking, for a customer picture and for an invoice's proof of delivery, through
 * CameraActivity. The caller first starts CameraActivity for a result. startCamera then builds it
 * and returns the capture intent it sends to the camera app. Each test feeds that intent a camera
 * result and hands CameraActivity's result code back to the caller, because Robolectric passes no
 * result between separately built activities. The codes asserted are 1 for a stored picture, -1
 * for a cancelled one and 0 when the camera may not be used. startCamera fills the cameraIntent
 * and camera fields, so it must run before a test reads them.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenlatec.classes.Common;
import com.zenlatec.customertabs.Cust1Tab;
import com.zenlatec.invoicetabs.SigTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PictureTest extends InvoiceScreens {

    /** A picture as a camera app takes it. */
    static Bitmap photo(int width, int height) {
        // A bitmap of one colour; only its size matters to the tests: 160x120 comes back as the
        // small "data" extra, while 1200x900 and 1600x1200 are compressed to JPEG as the full
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        return bitmap;
    }

    /** CameraActivity as its caller starts it, with the camera app's intent it sends out. */
    Intent cameraIntent;
    /**
     * Holds the CameraActivity that startCamera built last; tests feed the camera app's result to
     * it and read its result code.
     */
    ActivityController<CameraActivity> camera;

    /**
     * The caller must have started CameraActivity for a result just before;
     * getNextStartedActivityForResult consumes that start, and request code 21 is what every
     * caller here is expected to use.
     */
    Intent startCamera(Activity caller) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        cameraIntent = started.intent;
        assertEquals("com.zenlatec.CameraActivity", cameraIntent.getComponent().getClassName());
        assertEquals(21, started.requestCode);
        // Granting the camera before setup lets CameraActivity go straight to the capture intent;
        // the permission-denied test builds CameraActivity without this.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup();
        Intent capture = shadowOf(camera.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        return capture;
    }

    @Test
    public void customerPictureFromCust1TabIsStoredAsAnAttachmentAndUploaded() throws Exception {
        ActivityController<Main> main = loggedInAt(101);
        Cust1Tab cust1 = (Cust1Tab) tab(main.get(), 1, "cust1");
        cust1.findViewById(R.id.btnCustomerPicture).performClick();
        Intent capture = startCamera(cust1);

        // the camera app could not write the full picture and returns the small one
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo(160, 120)));
        // On the camera app's result CameraActivity finishes itself, with code 1 once the small
        // picture is stored.
        assertTrue(camera.get().isFinishing());
        assertEquals(1, shadowOf(camera.get()).getResultCode());
        shadowOf(cust1).receiveResult(cameraIntent, 1, new Intent());
        idle();
        assertEquals("Captured Image Successfully", lastDialogMessage());

        // length(Attachment) > 0 gives "1" for a non-empty picture; the expected row is type 1, ID
        // 101 (the customer), jpg, and RouteUpdate 1, which marks the row for upload.
        Object[] stored = row("select AttachmentTypeID, ID, Extension, RouteUpdate, length(Attachment) > 0 from Attachments");
        assertEquals(java.util.Arrays.asList("1", "101", "jpg", "1", "1"), java.util.Arrays.asList(stored));

        // The partial sync uploads the attachment in the background, so waitUntil polls the back
        // office until the row appears or it times out.
        syncNow(main);
        waitUntil(() -> !serverRows("select * from Attachments where ID='101'").isEmpty());
        Map<String, Object> uploaded = serverRows("select * from Attachments where ID='101'").get(0);
        assertEquals("Customer Picture", uploaded.get("Description"));
    }

    @Test
    public void invoiceOfACustomerRequiringPODAsksForThePictureBeforeItCanBeLeft() throws Exception {
        // These settings go into the back office before login, so the full sync brings them to the
        // device.
        server.execute("update Customer set PODRequired=1 where CustomerID=?", 101);
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, ?)", "UseZenlaTecDox", "1");
        ActivityController<Main> main = loggedInAt(101);
        SigTab sig = finalizedInvoice(main, "ICE10", "2");
        // The invoice number is read now, since it is what CurrentPictureID and the uploaded image
        // are checked against.
        String invoiceNo = Common.CurrentInvoice.InvoiceNo;
        assertEquals("POD Required", text(sig, R.id.btnCapturePOD));

        // Return asks for the POD instead of leaving
        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        assertTrue(lastDialogMessage().startsWith("This Customer Requires a Proof of Delivery"));
        // The screen is not finishing: while the POD is missing, Return only asks.
        assertTrue(!invoiceScreen.get().isFinishing());
        answer(AlertDialog.BUTTON_POSITIVE);
        // Moves the main looper's clock 300 ms on so that delayed work posted by the answer runs;
        // after it, the Sig tab is expected to have started CameraActivity.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent capture = startCamera(sig);
        assertEquals(invoiceNo, Common.CurrentPictureID);

        // the camera app writes the full picture where it was asked to
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo(1200, 900).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Reading the output Uri now yields these JPEG bytes, as the file the camera app wrote.
        shadowOf(context.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(1, shadowOf(camera.get()).getResultCode());
        shadowOf(sig).receiveResult(cameraIntent, 1, new Intent());
        idle();
        assertEquals("Captured Imaged Successfully", lastDialogMessage());
        assertTrue(Common.CurrentInvoice.PODExists);
        try (android.database.Cursor c = Common.dbh.getReadableDatabase().rawQuery("select InvoiceImage, CustomerID, RouteUpdate from InvoiceImages where InvoiceNo=?", new String[]{invoiceNo})) {
            assertTrue(c.moveToFirst());
            Bitmap picture = android.graphics.BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
            // The 1200x900 picture is scaled so that its longer side is 600, giving 600x450.
            assertEquals(600, Math.max(picture.getWidth(), picture.getHeight())); // PODPictureMaxSize
            assertEquals(101, c.getInt(1));
            // RouteUpdate 1 marks the image for the next upload.
            assertEquals(1, c.getInt(2));
        }

        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        // With the POD taken, Return finishes the invoice screen with result 1.
        assertEquals(1, shadowOf(invoiceScreen.get()).getResultCode());
        returnFromInvoice(main, invoiceScreen.get());
        // The image is expected to reach the back office once the invoice screen has returned to
        // Cust1Tab.
        waitUntil(() -> !serverRows("select * from InvoiceImages where InvoiceNo=?", invoiceNo).isEmpty());
    }

    @Test
    public void pictureNotTakenStoresNothingAndMainSaysWhy() throws Exception {
        ActivityController<Main> main = loggedInAt(101);

        // the camera app is left without a picture
        shadowOf(main.get()).clickMenuItem(R.id.customer_picture_menu);
        // Here Main itself is the caller that CameraActivity's result goes back to.
        Intent capture = startCamera(main.get());
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_CANCELED, new Intent());
        // A cancelled capture gives -1, and Main shows the cancel message.
        assertEquals(-1, shadowOf(camera.get()).getResultCode());
        shadowOf(main.get()).receiveResult(cameraIntent, -1, new Intent());
        idle();
        assertEquals("Capture Image Cancelled", lastDialogMessage());

        // the camera may not be used
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(main.get()).clickMenuItem(R.id.customer_picture_menu);
        // startCamera is not used here, because it would grant the camera again.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        // Without the permission, CameraActivity asks the system for it instead of starting the
        // camera app.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(camera.get()).getNextStartedActivity().getAction());
        // The test answers the request itself with request code 2 and a denial; CameraActivity
        // then finishes with 0.
        camera.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(0, shadowOf(camera.get()).getResultCode());
        shadowOf(main.get()).receiveResult(started.intent, 0, new Intent());
        idle();
        assertEquals("Capture Image Failed", lastDialogMessage());

        // Neither the cancelled nor the refused attempt stored an attachment.
        assertEquals("0", row("select count(*) from Attachments")[0]);
    }

    @Test
    public void chainForcingPODKeepsTheInvoiceOpenUntilThePictureIsTaken() throws Exception {
        server.execute("update Customer set PODRequired=1 where CustomerID=?", 101);
        // Chain 4 requires a POD and carries the message that the dialog shows;
        // ReddyCustomerChains then ties customer 101 to it.
        server.execute("insert into ReddyChains (ChainID, ChainCode, Chain, IsPODRequired, IsStoreStampRequired, Message, OnSitePORequired, "
                + "CustomerConfirmationNumberLabel, PORequiredDigits) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                4, "CM", "Corner Markets", 1, 0, "Photograph the signed receiving slip.", 0, "", 0);
        server.execute("insert into ReddyCustomerChains (CustomerID, ChainID) values (?, ?)", 101, 4);
        server.execute("insert into PocketRouteSettings (SettingName, SettingValue) values (?, ?), (?, ?)",
                "UseZenlaTecDox", "1", "ReddyIceExport_ForcePODCapture", "1");
        ActivityController<Main> main = loggedInAt(101);
        SigTab sig = finalizedInvoice(main, "ICE10", "2"); // finalizing asks for the chain's POD
        String chainMessage = "This Customer Requires a Proof of Delivery as follow:\n\nPhotograph the signed receiving slip."
                + "\n\nYou will not be able to exit the invoice until a picture has been taken of the POD.\n\nAre you ready to capture the POD now?";
        // The chain's Message is set between the fixed lines of the question.
        assertEquals(chainMessage, lastDialogMessage());
        // Declining leaves the POD pending, and the invoice stays open.
        answer(AlertDialog.BUTTON_NEGATIVE);

        // Return asks again instead of leaving
        org.robolectric.shadows.ShadowDialog.reset();
        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        // The dialogs were reset before the click, so this message shows that Return asked again.
        assertEquals(chainMessage, lastDialogMessage());
        assertTrue(!invoiceScreen.get().isFinishing());
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent capture = startCamera(sig);
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo(160, 120)));
        // CameraActivity's own result code is handed on here, and the small picture is expected to
        // be enough for the POD.
        shadowOf(sig).receiveResult(cameraIntent, shadowOf(camera.get()).getResultCode(), new Intent());
        idle();
        assertTrue(Common.CurrentInvoice.PODExists);

        sig.findViewById(R.id.btnCancelInvoice).performClick();
        idle();
        assertEquals(1, shadowOf(invoiceScreen.get()).getResultCode());
    }

    @Test
    public void imageTestMakesTheSampleImagesOfTheNextPictureOnly() throws Exception {
        ActivityController<Main> main = loggedInAt(101);
        // The positive answer below arms the sample capture for the next picture only.
        shadowOf(main.get()).clickMenuItem(R.id.perform_image_test_menu);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("You have chosen to LAUNCH the process!!!", lastDialogMessage());

        shadowOf(main.get()).clickMenuItem(R.id.customer_picture_menu);
        Intent capture = startCamera(main.get());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo(1600, 1200).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(context.getContentResolver()).registerInputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new ByteArrayInputStream(jpeg.toByteArray()));
        // No result goes back to Main; the samples and the attachment come from CameraActivity
        // handling the camera app's result.
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(1, shadowOf(camera.get()).getResultCode());
        assertEquals("1", row("select count(*) from Attachments")[0]);
        // The flag has been cleared, so a later picture makes no samples.
        assertTrue(!Common.UseNextPictureToCaptureSamples);

        java.io.File[] samples = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "RouteMobile").listFiles();
        // Sizes 300 to 1200 in steps of 50 give 19, qualities 10 to 100 in steps of 5 give 19, so
        // 361 files.
        assertEquals(19 * 19, samples.length);
        java.util.Set<String> made = new java.util.HashSet<>();
        java.util.Set<java.nio.ByteBuffer> contents = new java.util.HashSet<>(); // a quality of its own makes a JPEG of its own
        for (java.io.File sample : samples) {
            // Names end in _size_quality, so for a name ending _600_85.jpg, name[length - 2] is
            // "600" and name[length - 1] is "85".
            String[] name = sample.getName().replace(".jpg", "").split("_");
            byte[] bytes = java.nio.file.Files.readAllBytes(sample.toPath());
            Bitmap image = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // The longer side must match the size in the name; 1600x1200 at size 600 decodes as
            // 600x450.
            assertEquals(sample.getName(), Integer.parseInt(name[name.length - 2]), Math.max(image.getWidth(), image.getHeight()));
            made.add(name[name.length - 2] + "/" + name[name.length - 1]);
            contents.add(java.nio.ByteBuffer.wrap(bytes));
        }
        for (int size = 300; size <= 1200; size += 50)
            for (int quality = 10; quality <= 100; quality += 5)
                assertTrue(size + "/" + quality, made.contains(size + "/" + quality));
        // All 361 files differ in their bytes, so each size and quality pair was really encoded on
        // its own.
        assertEquals(19 * 19, contents.size());
    }
}
