package net.brisavia.android.mtg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.ActionMenuView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSpinner;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app at its launcher under Robolectric and lets a user drive it from standard input.
 * Not a test (surefire does not pick it up): run it with the README's start command.
 * Commands: click ID, drawer ID (a drawer entry), longclick ID, item ID POSITION, type ID TEXT, menu ID, dialog ok|cancel|neutral,
 * dialogitem POSITION, back, show, shot FILE.png, quit. ID is a view or menu item id name, or android:NAME for
 * one of the platform's. Views are looked up in the top screen's dialogs and popup windows that show, the newest
 * first (one it opened as it started included), then in the activity; {@code item} on a Spinner selects that
 * position; {@code menu} clicks the item of a popup menu that shows, else the options menu's item if it shows;
 * {@code dialog} and {@code dialogitem} act on a dialog that shows; {@code back} closes the newest dialog or popup
 * as a device's Back key does, else leaves the screen. Each screen prints the activity after its queued work ran,
 * the ids of the options menu's items that show, then the windows over it, the newest first, and a toast shown
 * since the last command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private int mToasts;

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
        if (w[0].startsWith("dialog") && (d == null || !d.isShowing())) {
            throw new IllegalStateException("no dialog shows");
        }
        switch (w[0]) {
            case "click": {
                View v = view(w[1]);
                if (!v.performClick()) { // a view that acts on touch, such as a row's quick-action icon, gets a tap
                    long t = android.os.SystemClock.uptimeMillis();
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
                }
                break;
            }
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
                if (list instanceof AbsSpinner) {
                    list.setSelection(pos);
                    break;
                }
                View row = list.getAdapter().getView(pos, null, list);
                list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
                break;
            }
            case "type": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "menu":
                List<View> windows = windows();
                for (View window : windows.subList(0, windows.size() - 1)) {
                    if (clickMenuItem(window, id(w[1]))) {
                        return true;
                    }
                }
                if (shownOptions(a).stream().noneMatch(item -> item.getItemId() == id(w[1]))) {
                    throw new IllegalStateException("no menu item " + w[1] + " shows");
                }
                shadowOf(a).clickMenuItem(id(w[1]));
                break;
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
            case "back": {
                View window = windows().get(0);
                if (window == a.getWindow().getDecorView()) {
                    a.onBackPressed();
                } else { // the Back key, which a dialog or popup window closes on
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            }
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
        String[] n = name.split(":", 2);
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(n[n.length - 1], "id",
                n.length > 1 ? n[0] : "net.brisavia.android.mtgpro");
    }

    /**
     * The windows that show, top first: the top activity's dialogs and popup windows, the newest first, then its own.
     * A dialog that the activity shows as it resumes is added before the activity's own window.
     */
    private List<View> windows() {
        Activity a = top();
        View decor = a.getWindow().getDecorView();
        List<View> windows = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            Context c = window.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c == a && window != decor) {
                windows.add(0, window);
            }
        }
        windows.add(decor);
        return windows;
    }

    /** The items of a's options menu that show (visible and enabled), as the app last prepared the menu. */
    private List<MenuItem> shownOptions(Activity a) {
        Menu options = optionsMenu(a.getWindow().getDecorView());
        List<MenuItem> shown = new ArrayList<>();
        for (int i = 0; options != null && i < options.size(); i++) {
            if (options.getItem(i).isVisible() && options.getItem(i).isEnabled()) {
                shown.add(options.getItem(i));
            }
        }
        return shown;
    }

    /** The options menu that the action bar under v holds; null when there is none. */
    private Menu optionsMenu(View v) {
        if (v instanceof ActionMenuView) {
            return ((ActionMenuView) v).getMenu();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Menu menu = optionsMenu(((ViewGroup) v).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /** Looks the view up in the windows, top first. */
    private View view(String name) {
        for (View window : windows()) {
            View v = window.findViewById(id(name));
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Clicks the item with this id in a popup menu's list under v; false when there is none. */
    private boolean clickMenuItem(View v, int id) {
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == id) {
                    return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickMenuItem(((ViewGroup) v).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the main looper and background tasks run, then opens the activities that were started. */
    private void settle() throws InterruptedException {
        top(); // closes the screens that finished, so that the one Back returns to runs its queued work below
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
        List<View> windows = windows();
        print(windows.get(windows.size() - 1), "");
        StringBuilder shown = new StringBuilder();
        shownOptions(a).forEach(item -> shown.append(' ').append(name(item.getItemId())));
        if (shown.length() > 0) {
            System.out.println("menu:" + shown);
        }
        for (View window : windows.subList(0, windows.size() - 1)) {
            System.out.println(((WindowManager.LayoutParams) window.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION ? "-- dialog" : "-- popup");
            print(window, "");
        }
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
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
            android.content.res.Resources r = RuntimeEnvironment.getApplication().getResources();
            return (r.getResourcePackageName(id).equals("android") ? "android:" : "") + r.getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Draws each window at its place on the screen, from the activity's up to the newest. */
    private void shot(String file) throws Exception {
        List<View> windows = windows();
        View screen = windows.get(windows.size() - 1);
        Bitmap b = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        for (int i = windows.size() - 1; i >= 0; i--) {
            int[] at = new int[2];
            windows.get(i).getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            windows.get(i).draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
