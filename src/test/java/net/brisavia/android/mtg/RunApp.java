package net.brisavia.android.mtg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app at its launcher under Robolectric and lets a user drive it from standard input.
 * Not a test (surefire does not pick it up): run it with the README's start command.
 * Commands: click ID, drawer ID (a drawer entry), longclick ID, item ID POSITION, type ID TEXT, menu ID, dialog ok|cancel|neutral,
 * dialogitem POSITION, back, show, shot FILE.png, quit. ID is a view or menu item id name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RunApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        HostParts.install();
        mStack.push(Robolectric.buildActivity(MTGTrackerActivity.class).setup());
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            try {
                if (!command(w)) {
                    break;
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle();
            show();
        }
        HostParts.uninstall();
    }

    private boolean command(String[] w) throws Exception {
        Activity a = top();
        Dialog d = ShadowDialog.getLatestDialog();
        switch (w[0]) {
            case "click": view(w[1]).performClick(); break;
            case "drawer": {
                android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) view("drawer_layout");
                drawer.openDrawer(android.support.v4.view.GravityCompat.START, false);
                view(w[1]).performClick();
                for (int k = 0; k < 30; k++) {
                    drawer.computeScroll();
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                }
                break;
            }
            case "longclick": view(w[1]).performLongClick(); break;
            case "item": {
                AdapterView<?> list = (AdapterView<?>) view(w[1]);
                int pos = Integer.parseInt(w[2]);
                View row = list.getAdapter().getView(pos, null, list);
                list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
                break;
            }
            case "type": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "menu": shadowOf(a).clickMenuItem(id(w[1])); break;
            case "dialog":
                ((AlertDialog) d).getButton(w[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE
                        : w[1].equals("cancel") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
                break;
            case "dialogitem": {
                AdapterView<?> list = ((AlertDialog) d).getListView();
                int pos = Integer.parseInt(w[1]);
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
                break;
            }
            case "back":
                if (d != null && d.isShowing()) {
                    d.dismiss();
                } else {
                    a.onBackPressed();
                }
                break;
            case "shot": shot(w[1]); break;
            case "quit": return false;
            default: break;
        }
        return true;
    }

    private Activity top() {
        while (mStack.size() > 1 && mStack.peek().get().isFinishing()) {
            mStack.pop().pause().stop().destroy();
            mStack.peek().resume();
        }
        return mStack.peek().get();
    }

    private int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "net.brisavia.android.mtgpro");
    }

    private View view(String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id(name)) : null;
        return v != null ? v : top().findViewById(id(name));
    }

    /** Lets the main looper and background tasks run, then opens the activities that were started. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("(intent for another app: " + next + ")");
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                mStack.peek().pause().stop();
                mStack.push(Robolectric.buildActivity(cls, next).setup());
                shadowOf(android.os.Looper.getMainLooper()).idle();
            } catch (ClassNotFoundException e) {
                System.out.println("! " + e);
            }
        }
    }

    private void show() {
        Activity a = top();
        System.out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        print(a.getWindow().getDecorView(), "");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("-- dialog");
            print(d.getWindow().getDecorView(), "");
        }
        System.out.println("==");
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = v.getId() > 0 ? name(v.getId()) : null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + (name != null ? name + ": " : "") + ((TextView) v).getText());
        } else if (name != null && (v.isClickable() || v instanceof AdapterView)) {
            System.out.println(indent + "[" + name + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + " ");
            }
        }
    }

    private String name(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private void shot(String file) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
