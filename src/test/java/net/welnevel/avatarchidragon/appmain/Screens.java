package net.welnevel.avatarchidragon.appmain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does: starts it at its launcher and follows the screens it opens.
 */
final class Screens {

    private Screens() {
    }

    /** Starts the app at its launcher activity; background work runs at once. */
    static ActivityController<MainActivity> launch() {
        // AsyncTask work then runs on the calling thread, so it has finished before setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Work posted to the main looper, such as toasts and billing callbacks, runs here.
        idle();
        return main;
    }

    /** Opens the screen that the last click on {@code from} started. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // This takes the intent off the started list, so a click can be followed only once. If
        // nothing was started, the next line fails with a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent + " instead of " + type.getSimpleName());
        }
        // The screen is built with the clicked intent, so it sees that intent's extras.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return screen;
    }

    /** Starts the app and opens the creator with the launcher's button of that id. */
    static ActivityController<AvatarCreatorActivity> startCreator(int button) {
        MainActivity main = launch().get();
        main.findViewById(button).performClick();
        return follow(main, AvatarCreatorActivity.class);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        // This runs main-looper tasks that are due within 100 ms of the paused clock. Tasks
        // delayed longer stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns matches depth-first, with the root first when it matches.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static LayerAdapter adapter(AvatarCreatorActivity creator) {
        return (LayerAdapter) ((RecyclerView) creator.findViewById(R.id.itemList)).getAdapter();
    }

    static Avatar avatar(AvatarCreatorActivity creator) {
        // The active layer's parent must be the Avatar, or the cast fails.
        return (Avatar) adapter(creator).getActiveLayer().getParent();
    }

    /** Clicks the layer button of the named layer. */
    static Layer pickLayer(AvatarCreatorActivity creator, String name) {
        for (Button button : views(creator.findViewById(R.id.layerButtons), Button.class)) {
            if (name.contentEquals(button.getText())) button.performClick();
        }
        idle();
        return adapter(creator).getActiveLayer();
    }

    /** The item button at that position of the item list. */
    static View itemButton(AvatarCreatorActivity creator, int position) {
        RecyclerView list = creator.findViewById(R.id.itemList);
        // Without scrolling, an off-screen position has no bound view holder, and
        // findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lvl2uibutton);
    }

    static void clickItem(AvatarCreatorActivity creator, int position) {
        itemButton(creator, position).performClick();
        idle();
    }

    /** The items whose pictures the avatar view shows. */
    static List<LayerItem> drawn(AvatarCreatorActivity creator) {
        List<LayerItem> items = new ArrayList<>();
        for (View v : views(creator.findViewById(R.id.avatarView), ImageView.class)) {
            // Only image views that are shown and tagged with an item count, so items on hidden
            // views are left out.
            if (v.isShown() && v.getTag() instanceof LayerItem) items.add((LayerItem) v.getTag());
        }
        return items;
    }
}
