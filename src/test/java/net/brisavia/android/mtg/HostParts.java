package net.brisavia.android.mtg;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;

import com.android.vending.billing.StandInBillingService;

import net.brisavia.stubs.servers.StubServers;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** The parts a device would have: mounted external storage, the billing service, the price and image servers (stubs/). */
public class HostParts {
    public static StandInBillingService billing;
    public static StubServers servers;

    public static void install() throws IOException {
        // Android's SAX parser fills in local names; the JDK's does so only when namespace-aware.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "net.brisavia.stubs.AndroidSaxParserFactory");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.android.vending", StandInBillingService.class.getName());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND"), info);
        billing = new StandInBillingService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, billing);
        // Relative path, resolved against the working directory, which must hold stubs/data.
        servers = new StubServers(new File("stubs/data"));
        servers.configure(app);
    }

    public static void uninstall() {
        servers.stop();
    }
}
