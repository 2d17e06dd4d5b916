/*
 * Drives the game catalogue screens under Robolectric against the shared test server from
 * AppTestCase. Each test builds an activity, waits for server-fed rows to appear, clicks them, and
 * checks the intent that the click starts, its extras, and the click-stats queue kept in
 * preferences. Later screens are often built from the very intent an earlier click produced, so
 * one test follows a whole user path from a list to a detail or filtered list. The two private
 * helpers find a shown TextView by the start of its text and climb from it to the RecyclerView row
 * that the tests click. The booking and feedback tests also check state written to preferences,
 * the database and the server's request records.
 */
package com.rensania.accelerator.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.rensania.accelerator.AppTestCase;
import com.rensania.accelerator.R;
import com.rensania.accelerator.activity.AllGameActivity;
import com.rensania.accelerator.activity.GameDetailActivity;
import com.rensania.accelerator.activity.GameRankActivity;
import com.rensania.accelerator.activity.GameTabActivity;
import com.rensania.accelerator.activity.LoginActivity;
import com.rensania.accelerator.activity.MainActivity;
import com.rensania.accelerator.activity.SearchActivity;
import com.rensania.accelerator.activity.SplashActivity;
import com.rensania.accelerator.activity.TopicActivity;
import com.rensania.accelerator.util.DbUtils;
import com.rensania.accelerator.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/** Jobs 12-20 and B4: the game catalogue (home feed, topics, ranks, categories, tags, search, detail, booking). */
@Config(qualifiers = "h1600dp")
public class CatalogueJobsTest extends AppTestCase {

    /**
     * The home pager fills asynchronously, so the section headers are awaited before anything is
     * asserted. A game click must start the detail screen with the game id in tag_game_id and also
     * append that id to the click queue.
     */
    @Test
    public void homeFeedShowsSectionsAndOpensGameDetail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = main.findViewById(R.id.viewPager);
        waitFor("home sections", () -> find(home, "热门推荐") != null && find(home, "新游预约") != null);
        assertNotNull(find(home, "最新游戏"));

        // The click goes to the row, the direct child of the RecyclerView, not to the title view
        // that find returned inside it.
        itemOf(find(home, "星海征途")).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call in this test
        // sees only the next start.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001L, next.getLongExtra("tag_game_id", 0));
        // sp_stats_click holds the serialized click queue; matching on the id only shows that this
        // click was queued, not the JSON layout.
        assertTrue(PreferenceUtil.getString(context, "sp_stats_click").contains("1001"));

        ((View) find(home, "新游预约").getParent()).findViewById(R.id.tvMore).performClick();
        // The more link lives in the same header layout as the section title, so the title's
        // parent is searched for tvMore; it opens the topic list with topic type 20.
        Intent upcoming = shadowOf(main).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), upcoming.getComponent().getClassName());
        assertEquals(20L, upcoming.getLongExtra("tag_topic_type", 0));

        ((LinearLayoutManager) ((RecyclerView) main.findViewById(R.id.rv_list)).getLayoutManager()).scrollToPositionWithOffset(6, 0);
        // RecyclerView lays out only rows near the visible area, so the category grid and paged
        // topics further down need the scroll to position 6 before find can reach them.
        waitFor("categories and paged topics", () -> find(home, "全部游戏") != null && find(home, "联机开黑") != null);
        ((RecyclerView) main.findViewById(R.id.rvAllGames)).getChildAt(0).performClick();
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(AllGameActivity.class.getName(), category.getComponent().getClassName());
        // The first category cell carries category 1 in tag_game_type.
        assertEquals(1L, category.getLongExtra("tag_game_type", 0));
    }

    /**
     * Builds the topic screen the way the home feed does, from topic type and title extras. The
     * title is asserted before any waiting, so it must come from the extra and not from the server
     * reply.
     */
    @Test
    public void topicListShowsItsGames() {
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class, new Intent(context, TopicActivity.class)
                .putExtra("tag_topic_type", 3L).putExtra("tag_topic_title", "联机开黑")).setup().get();
        assertEquals("联机开黑", ((TextView) topic.findViewById(R.id.tv_title)).getText().toString());
        waitFor("topic games", () -> find(topic.findViewById(R.id.rv_list), "枪火前线") != null);

        itemOf(find(topic.findViewById(R.id.rv_list), "枪火前线")).performClick();
        // The row's game id is read straight from the started intent without checking its target.
        assertEquals(1004L, shadowOf(topic).getNextStartedActivity().getLongExtra("tag_game_id", 0));

        // A second instance with type 20 checks that the upcoming-games topic also fills from the
        // server.
        TopicActivity upcoming = Robolectric.buildActivity(TopicActivity.class, new Intent(context, TopicActivity.class)
                .putExtra("tag_topic_type", 20L).putExtra("tag_topic_title", "新游预约")).setup().get();
        waitFor("upcoming games", () -> find(upcoming.findViewById(R.id.rv_list), "战神觉醒") != null);
    }

    /**
     * The number of rank tabs comes from the server, so the test waits for three tabs; the second
     * tab is the new-games rank.
     */
    @Test
    public void rankingsShowOneTabPerRank() {
        ActivityController<GameRankActivity> controller = Robolectric.buildActivity(GameRankActivity.class).setup();
        GameRankActivity rank = controller.get();
        TabLayout tabs = rank.findViewById(R.id.tab_layout);
        waitFor("rank tabs", () -> tabs.getTabCount() == 3);
        assertEquals("新游榜", tabs.getTabAt(1).getText().toString());
        waitFor("hot rank games", () -> find(rank.findViewById(R.id.view_pager), "枪火前线") != null);

        // Selecting a tab loads that rank's page, and the tab choice is queued as a click stat
        // whose JSON carries "type":3.
        tabs.getTabAt(1).select();
        waitFor("new rank games", () -> find(rank.findViewById(R.id.view_pager), "战神觉醒") != null);
        assertTrue(PreferenceUtil.getString(context, "sp_stats_click").contains("\"type\":3"));

        click(rank, R.id.iv_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(rank).getNextStartedActivity().getComponent().getClassName());

        // Turned: the screen is made again, with its rank pages.
        GameRankActivity turned = controller.recreate().get();
        // After recreate, the new instance must rebuild its pages and show the second rank's games
        // again.
        waitFor("ranks after turning", () -> find(turned.findViewById(R.id.view_pager), "战神觉醒") != null);
    }

    /**
     * With the server stopped, the request for rank types never succeeds. A package-added
     * broadcast for an installed game then arrives while the screen has no rank data, and the
     * screen must not finish.
     */
    @Test
    public void gameInstalledBeforeRankTypesArriveLeavesRankScreenOpen() {
        server.stop(); // the rank types never arrive
        GameRankActivity rank = Robolectric.buildActivity(GameRankActivity.class).setup().get();
        install("com.example.game.starsea", "1.1.0");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game.starsea")));
        // Draining the main looper delivers the broadcast and runs any work it posts before the
        // finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rank.isFinishing());
    }

    /**
     * Category 5 must list only its own games: a game of another category must be absent, and
     * tapping another category chip refills fl_content with that category's games.
     */
    @Test
    public void allGamesByCategory() {
        AllGameActivity all = Robolectric.buildActivity(AllGameActivity.class, new Intent(context, AllGameActivity.class)
                .putExtra("tag_game_type", 5L)).setup().get();
        View list = all.findViewById(R.id.fl_content);
        waitFor("racing games", () -> find(list, "极速狂飙") != null);
        // This negative check is immediate, so it is meaningful only because the list was filled
        // by the wait above.
        assertEquals(null, find(list, "星海征途"));

        waitFor("categories", () -> find(all.findViewById(R.id.rv_type), "策略塔防") != null);
        itemOf(find(all.findViewById(R.id.rv_type), "策略塔防")).performClick();
        waitFor("strategy games", () -> find(all.findViewById(R.id.fl_content), "星海征途") != null);
    }

    /**
     * Covers a hit, a miss that shows the empty state and its message, and the history kept across
     * screens.
     */
    @Test
    public void searchHitMissAndHistory() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor("hot list", () -> find(search.findViewById(R.id.rv_list), "枪火前线") != null);

        type(search, R.id.et_keywords, "赛车");
        click(search, R.id.iv_search);
        waitFor("hit", () -> find(search.findViewById(R.id.rv_list), "星际赛车") != null);
        // History is stored as keywords each followed by a semicolon: one search for K gives "K;".
        assertEquals("赛车;", PreferenceUtil.getString(context, "search_history"));

        type(search, R.id.et_keywords, "不存在的游戏");
        click(search, R.id.iv_search);
        waitFor("miss", () -> search.findViewById(R.id.ll_empty).isShown());
        assertEquals("没有搜到游戏，去反馈添加吧。", ((TextView) search.findViewById(R.id.tv_description_empty)).getText().toString());

        // A fresh screen reads the history back from preferences. Deleting it stores an empty
        // string, and the history chips disappear after the list refreshes.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertNotNull(find(again.findViewById(R.id.rv_list_history), "赛车"));
        click(again, R.id.iv_delete);
        assertEquals("", PreferenceUtil.getString(context, "search_history"));
        waitFor("chips gone", () -> find(again.findViewById(R.id.rv_list_history), "赛车") == null);
    }

    /**
     * Starts from the miss state as a logged-in user and asks for the game through the feedback
     * dialog on the empty view.
     */
    @Test
    public void askForMissingGame() {
        logIn("13800138000");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        type(search, R.id.et_keywords, "不存在的游戏");
        click(search, R.id.iv_search);
        waitFor("miss", () -> search.findViewById(R.id.ll_empty).isShown());

        click(search, R.id.tv_comfirm_empty);
        // Idling commits the dialog fragment transaction before the fragment is looked up by its
        // tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) search.getFragmentManager().findFragmentByTag("FeedbackDialog");
        assertTrue(dialog.isVisible());
        View view = dialog.getView();
        ((TextView) view.findViewById(R.id.tv_comfirm)).performClick();
        // A blank game name is refused with a toast before any field is filled.
        assertEquals("游戏名不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) view.findViewById(R.id.et_game)).setText("不存在的游戏");
        ((TextView) view.findViewById(R.id.et_qq)).setText("123456");
        view.findViewById(R.id.tv_comfirm).performClick();
        // The server record is awaited first, then the success toast that follows the reply.
        waitFor("apply", () -> !server.records("apply").isEmpty());
        waitFor("toast", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject apply = server.records("apply").get(0);
        assertEquals("不存在的游戏", apply.get("gname").getAsString());
        // userid is the id of the account that logIn signed in, not anything typed in the dialog.
        assertEquals("10001", apply.get("userid").getAsString());
    }

    /**
     * The text fields, three screenshots and three labels come from one detail reply, so after the
     * name arrives the counts can be checked without more waiting.
     */
    @Test
    public void gameDetailShowsGameAndItsTagChipOpensGamesByTag() {
        GameDetailActivity detail = detail(1001L);
        waitFor("detail", () -> "星海征途".contentEquals(((TextView) detail.findViewById(R.id.tvName)).getText()));
        assertEquals("太空舰队策略对战", ((TextView) detail.findViewById(R.id.tvInfo)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tvDesc)).getText().toString().contains("支持加速"));
        assertEquals(3, ((RecyclerView) detail.findViewById(R.id.rvScreenshot)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) detail.findViewById(R.id.rvLabel)).getAdapter().getItemCount());

        waitFor("tag chips", () -> find(detail.findViewById(R.id.rvLabel), "多人联机") != null);
        itemOf(find(detail.findViewById(R.id.rvLabel), "多人联机")).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(GameTabActivity.class.getName(), next.getComponent().getClassName());
        // The tag screen is built from the started intent itself, so the tag extras pass through
        // exactly as the detail screen set them.
        GameTabActivity tab = Robolectric.buildActivity(GameTabActivity.class, next).setup().get();
        assertEquals("多人联机", ((TextView) tab.findViewById(R.id.tv_title)).getText().toString());
        waitFor("games with the tag", () -> find(tab.findViewById(R.id.rv_list), "枪火前线") != null);
    }

    /**
     * When logged out, booking leads to the login screen. After login, booking shows a notice with
     * the user's queue place, then marks the button as booked and disables it, records the game,
     * and still closes the notice if the user leaves.
     */
    @Test
    public void bookUpcomingGame() {
        GameDetailActivity loggedOut = detail(1025L);
        waitFor("reserve button", () -> loggedOut.findViewById(R.id.tvReserve).isShown());
        click(loggedOut, R.id.tvReserve);
        // peek leaves the intent queued so the next line can pop and check it.
        waitFor("login screen", () -> shadowOf(loggedOut).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        logIn("13800138000");
        ActivityController<GameDetailActivity> controller = Robolectric.buildActivity(GameDetailActivity.class,
                new Intent(context, GameDetailActivity.class).putExtra("tag_game_id", 1025L)).setup();
        GameDetailActivity detail = controller.get();
        TextView reserve = detail.findViewById(R.id.tvReserve);
        waitFor("reserve button", () -> reserve.isShown() && "预约".contentEquals(reserve.getText()));

        // A booking reply that succeeds with an empty body changes nothing.
        detail.onResponseObject("", 1, true);
        assertEquals("预约", reserve.getText().toString());

        reserve.performClick();
        waitFor("booking notice", () -> {
            // The notice is a framework DialogFragment found by its tag, and its text is read only
            // once its view exists.
            DialogFragment notice = (DialogFragment) detail.getFragmentManager().findFragmentByTag("AutoDismissTextNoticeDialog3");
            return notice != null && notice.getView() != null && find(notice.getView(), "您是第1289位预约者") != null;
        });
        assertEquals("已预约", reserve.getText().toString());
        assertFalse(reserve.isEnabled());
        // Booked ids are kept under the user id key, each in parentheses, so "(1025)" matches that
        // id and not one like 10250.
        assertTrue(PreferenceUtil.getString(context, "10001").contains("(1025)"));
        assertNotNull(DbUtils.getInstance().findGameById(1025L));

        // The user leaves at once: the notice still closes itself.
        controller.pause().stop().saveInstanceState(new Bundle());
        // A plain fragment commit throws after state is saved, so this shows the self-closing
        // notice is still removed once the screen has saved its state.
        waitFor("notice closed", () -> detail.getFragmentManager().findFragmentByTag("AutoDismissTextNoticeDialog3") == null);
    }

    /**
     * The splash screen must send activate. A topic visit is queued with tid 4, survives a launch
     * whose requests fail, and is sent as pageclick and cleared once a launch succeeds.
     */
    @Test
    public void statsActivateOnSplashAndClickQueueFlushedOnlyOnSuccess() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("activate", () -> !server.records("activate").isEmpty());

        Robolectric.buildActivity(TopicActivity.class, new Intent(context, TopicActivity.class)
                .putExtra("tag_topic_type", 4L)).setup();
        String queued = PreferenceUtil.getString(context, "sp_stats_click");
        assertTrue(queued.contains("\"tid\":4"));

        // The base URL is taken from this system property. Here it is pointed at the /offline path
        // of the test server for the next launch.
        System.setProperty("accelerator.server", server.baseUrl() + "/offline");
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout feed = offline.findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner stopping marks that the launch's requests have all been answered, so
        // the queue is not compared too early.
        waitFor("every request of the launch answered", () -> !feed.isRefreshing());
        // Exact equality shows the failed launch neither dropped nor changed the queued entry.
        assertEquals(queued, PreferenceUtil.getString(context, "sp_stats_click"));

        System.setProperty("accelerator.server", server.baseUrl());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("pageclick", () -> !server.records("pageclick").isEmpty());
        waitFor("queue cleared", () -> PreferenceUtil.getString(context, "sp_stats_click").isEmpty());
        JsonObject click = server.records("pageclick").get(0);
        // type 1 and tid 4 are the values queued when the topic screen opened above.
        assertEquals(1, click.get("type").getAsInt());
        assertEquals(4, click.get("tid").getAsInt());
    }

    private GameDetailActivity detail(long gameId) {
        return Robolectric.buildActivity(GameDetailActivity.class, new Intent(context, GameDetailActivity.class)
                .putExtra("tag_game_id", gameId)).setup().get();
    }

    /** The shown TextView under root whose text starts with text (list rows show "name(title)"), or null. */
    private static TextView find(View root, String text) {
        // Views that are not shown, with their whole subtree, are skipped, so rows on hidden pager
        // pages never match.
        if (root == null || !root.isShown()) return null;
        // The search is depth-first and the first prefix match wins, so if two titles share a
        // prefix the earlier view is returned.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (a direct child of a RecyclerView) holding the view. */
    private static View itemOf(View view) {
        // The view must sit inside a RecyclerView. The walk stops at the first ancestor whose
        // parent is one, so in nested lists it returns the row of the innermost list.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
