/*
 * Robolectric tests of LicenseToolkit, run against the game's real activity with and without the
 * store client's content provider registered. installStoreClient registers one provider instance,
 * and acquire starts the licence check and returns the dialog it showed. press and cancel act on
 * that dialog and then drain the main looper, so posted handlers have run before any assertion.
 * The tests cover the licence check, the client-missing and licence-needed dialogs in block and
 * unblock mode, device info and package usage read from the provider, and the parsing and
 * validation of a licence.
 */
package net.peltarel.android.license.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.SAXParserFactory;
import net.smart.appstore.client.StoreClientProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import tw.com.dravora.android.harvestCubeLite.HarvestCubeLite;

@RunWith(RobolectricTestRunner.class)
public class LicenseToolkitTest {
  private Activity activity;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(HarvestCubeLite.class).setup().get();
  }

  private StoreClientProvider installStoreClient() {
    ProviderInfo info = new ProviderInfo();
    // Android takes several authorities joined by semicolons, so one instance answers licence,
    // device-info and usage queries and holds every row the tests insert.
    info.authority = StoreClientProvider.LICENSE + ";" + StoreClientProvider.DEVICE_INFO + ";"
        + StoreClientProvider.PACKAGE_USAGE;
    return Robolectric.buildContentProvider(StoreClientProvider.class).create(info).get();
  }

  private AlertDialog acquire(boolean blockMode) {
    LicenseToolkit.acquireClientAndLicense(activity, blockMode);
    // The toolkit does not return its dialog, so the latest one shown is taken; call this straight
    // after each acquire.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Idling runs what the click posted, such as finish or a started activity, before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void cancel(AlertDialog dialog) {
    dialog.cancel();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void noLicenseIsAvailableWithOrWithoutTheStoreClient() {
    assertFalse(LicenseToolkit.hasAvailableLicense(activity));
    installStoreClient();
    // The provider exists but holds no licence rows, so the check still fails.
    assertFalse(LicenseToolkit.hasAvailableLicense(activity));
  }

  @Test
  public void withoutTheClientBlockModeOffersTheDownloadOrExits() {
    AlertDialog dialog = acquire(LicenseToolkit.BLOCK_MODE);
    assertEquals("App store client not found", shadowOf(dialog).getTitle().toString());
    // The positive button starts the client download and leaves the activity running; only the
    // negative button then finishes it in block mode.
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    Intent download = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals(Uri.parse("http://download.example/client/0000000001.apk"), download.getData());
    assertFalse(activity.isFinishing());
    press(dialog, AlertDialog.BUTTON_NEGATIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutTheClientCancellingFinishesOnlyInBlockMode() {
    AlertDialog dialog = acquire(LicenseToolkit.UNBLOCK_MODE);
    // In unblock mode the negative button reads Cancel, and neither it nor cancelling finishes; in
    // block mode cancelling alone finishes.
    assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    press(dialog, AlertDialog.BUTTON_NEGATIVE);
    cancel(dialog);
    assertFalse(activity.isFinishing());
    cancel(acquire(LicenseToolkit.BLOCK_MODE));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void withTheClientContinueAsksItsLicenseManager() {
    installStoreClient();
    AlertDialog dialog = acquire(LicenseToolkit.BLOCK_MODE);
    assertEquals("Licence needed", shadowOf(dialog).getTitle().toString());
    press(dialog, AlertDialog.BUTTON_POSITIVE);
    // With the client present the dialog asks for a licence instead, and its positive button opens
    // the client's licence manager for a result under REQ_CODE, passing the package name and, in
    // block mode, the app's title.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(LicenseToolkit.REQ_CODE, started.requestCode);
    assertEquals("net.smart.appstore.client.LicenseManager",
        started.intent.getComponent().getClassName());
    assertEquals(activity.getPackageName(), started.intent.getStringExtra("package"));
    assertEquals("Harvest Cube Lite", started.intent.getCharSequenceExtra("title").toString());

    press(acquire(LicenseToolkit.UNBLOCK_MODE), AlertDialog.BUTTON_POSITIVE);
    started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(LicenseToolkit.REQ_CODE, started.requestCode);
    // In unblock mode no title extra is sent.
    assertNull(started.intent.getCharSequenceExtra("title"));
    press(acquire(LicenseToolkit.UNBLOCK_MODE), AlertDialog.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    // Declining finishes the activity only in block mode.
    press(acquire(LicenseToolkit.BLOCK_MODE), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void deviceInfoAndUsageComeFromTheStoreClient() {
    StoreClientProvider client = installStoreClient();
    // Device info is stored as name and value rows, one per field.
    Uri devices = Uri.parse("content://" + StoreClientProvider.DEVICE_INFO + "/device_infos");
    String[][] rows = {{"iccid", "8988600"}, {"imei", "3520990"}, {"userid", "ann"}, {"uid", "42"}};
    for (String[] row : rows) {
      ContentValues values = new ContentValues();
      values.put("name", row[0]);
      values.put("value", row[1]);
      client.insert(devices, values);
    }
    DeviceInfo info = LicenseToolkit.getDeviceInfo(activity);
    assertEquals("8988600", info.getIccid());
    assertEquals("3520990", info.getImei());
    assertEquals("ann", info.getUserId());
    assertEquals("42", info.getUid());

    // Before any usage row exists the usage reads 0.
    assertEquals(0, LicenseToolkit.getPackageUsage(activity));
    Uri usages = Uri.parse("content://" + StoreClientProvider.PACKAGE_USAGE + "/package_usages");
    for (String name : new String[] {"other.package", activity.getPackageName()}) {
      ContentValues values = new ContentValues();
      values.put("PackageName", name);
      // Each row's usage is its name's length (13 for other.package), so the final check proves
      // the row for this package was picked and not the other one.
      values.put("Usages", name.length());
      client.insert(usages, values);
    }
    assertEquals(activity.getPackageName().length(), LicenseToolkit.getPackageUsage(activity));
  }

  private static License parse(String xml) throws Exception {
    LicneseHandler handler = new LicneseHandler();
    SAXParserFactory.newInstance().newSAXParser()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
    // Each test document holds exactly one licence, so a handler that drops or splits it fails
    // here.
    assertEquals(1, handler.getLicenses().size());
    return handler.getLicenses().get(0);
  }

  @Test
  public void aLicenceHoldsForItsPackageAndBoundDeviceUnderItsUsageLimit() throws Exception {
    License license = parse("<licenses><license><packagename>a.b</packagename>"
        + "<userid>ann</userid><imei>352</imei><iccid>898</iccid><usage>3</usage>"
        + "</license></licenses>");
    // The limit is 3 and usage 2 passes; each following line changes one value, and usage 3 fails
    // because usage must stay strictly below the limit.
    assertTrue(license.isValid("a.b", "ann", "352", "898", 2));
    assertFalse(license.isValid("a.c", "ann", "352", "898", 2));
    assertFalse(license.isValid("a.b", "bob", "352", "898", 2));
    assertFalse(license.isValid("a.b", "ann", "353", "898", 2));
    assertFalse(license.isValid("a.b", "ann", "352", "899", 2));
    assertFalse(license.isValid("a.b", "ann", "352", "898", 3));
    License open = parse("<licenses><license><packagename>a.b</packagename></license></licenses>");
    // Only the package is bound, so the other fields stay null and the limit stays -1, and any
    // user, device or usage is accepted.
    assertTrue(open.isValid("a.b", "bob", "1", "2", 1000));
  }
}
