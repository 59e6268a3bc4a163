/*
 * Tests the three JavaScriptInjector methods by taking the last script each one evaluated on a
 * Robolectric WebView and running it with HtmlUnit against a small page that carries HELPERS.
 * inject must run before any eval in a test, because it creates the page that eval reads from the
 * shared field. eval turns every JavaScript result into text, so booleans come back as
 * "true"/"false" and joined arrays as space-separated words. The errors array records
 * console.error calls, so each test can check whether a script logged nothing or exactly once.
 */
package com.news.plus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.util.function.Consumer;
import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each injector is called on a Robolectric WebView; the script it received is then run by
 * HtmlUnit on a small page, and the page is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptInjectorTest {

    // Records console.error calls and MutationObserver callbacks (HtmlUnit's observer reports no
    // childList changes, so a test hands them on), and fires an event with the given touches.
    private static final String HELPERS = "<script>"
            + "var errors = [];"
            + "console.error = function(m) { errors.push(m); };"
            + "var observers = [], Observer = MutationObserver;"
            + "MutationObserver = function(callback) { observers.push(callback); return new Observer(callback); };"
            + "function fire(target, type, touches) {"
            + "  var e = document.createEvent('Event');"
            + "  e.initEvent(type, true, true);"
            + "  if (touches !== undefined) Object.defineProperty(e, 'touches', { value: new Array(touches) });"
            + "  target.dispatchEvent(e);"
            + "  return e.defaultPrevented;"
            + "}"
            + "</script>";

    /**
     * JUnit builds a new test instance for every test, so each test gets its own client, and
     * closeClient releases it afterwards.
     */
    private final WebClient client = new WebClient();
    /**
     * Set only by inject; until then it is null and eval would throw a NullPointerException.
     */
    private HtmlPage page;

    @After
    public void closeClient() {
        client.close();
    }

    /** Loads the page, runs setup on it, then runs what the injector gave the WebView. */
    private void inject(Consumer<WebView> injector, String body, String setup) throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The injector runs before any page exists, and only the last script it evaluated is
        // replayed, so an injector that evaluates more than once has only its final script tested.
        injector.accept(webView);
        MockWebConnection connection = new MockWebConnection();
        // Every URL gets this same response, and HELPERS sits in the head so the MutationObserver
        // wrapper is installed before the injected script creates its observer.
        connection.setDefaultResponse("<html><head>" + HELPERS + "</head><body>" + body + "</body></html>");
        client.setWebConnection(connection);
        page = client.getPage("http://localhost/");
        // Setup runs before the injected script, so it can strip head or body or stub Date.now
        // before the script sees the page; an empty setup does nothing.
        eval(setup);
        eval(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private String eval(String script) {
        // String.valueOf turns a null result into "null" rather than throwing.
        return String.valueOf(page.executeJavaScript(script).getJavaScriptResult());
    }

    @Test
    public void disablePullToRefreshLocksThePageAndCancelsAPullButNotATapAtTheTop() throws Exception {
        inject(JavaScriptInjector::disablePullToRefresh, "<p id='p'>text</p>", "");

        // The three styles must be set on both body and html, because either element can scroll
        // the page.
        for (String element : new String[] {"document.body", "document.documentElement"}) {
            assertEquals("none manipulation hidden", eval("[" + element + ".style.overscrollBehavior, "
                    + element + ".style.touchAction, " + element + ".style.overflow].join(' ')"));
        }
        // fire returns defaultPrevented, so "false true" means a one-finger touchstart goes
        // through while a two-touch move is cancelled.
        assertEquals("false true", eval("fire(document.getElementById('p'), 'touchstart', 1) + ' '"
                + " + fire(document.getElementById('p'), 'touchmove', 2)"));
        assertEquals("[]", eval("JSON.stringify(errors)"));
    }

    @Test
    public void pullIsNotCancelledWhenScrolledDownOrWithoutTouches() throws Exception {
        inject(JavaScriptInjector::disablePullToRefresh, "<p id='p'>text</p>", "");

        // A touches array of length 0 and a missing touches property are both left uncancelled.
        assertEquals("false false", eval("fire(document.getElementById('p'), 'touchmove', 0) + ' '"
                + " + fire(document.getElementById('p'), 'touchmove')"));
        // Overrides scrollY with 120 so the page counts as scrolled down, and after that a
        // one-touch move is not cancelled.
        eval("Object.defineProperty(window, 'scrollY', { value: 120 })");
        assertEquals("false", eval("fire(document.getElementById('p'), 'touchmove', 1)"));
    }

    @Test
    public void hideVideoPlayerMenusStylesAndKeepsHidingMenus() throws Exception {
        inject(JavaScriptInjector::hideVideoPlayerMenus, "<div class='plyr__menu' id='plyr'></div>", "");

        // The computed value "none" shows that a stylesheet rule hid the menu that was already
        // there at load.
        assertEquals("none", eval("getComputedStyle(document.getElementById('plyr')).display"));
        eval("var later = document.createElement('div'); later.className = 'menu-video';"
                + "document.body.appendChild(later)");
        // Waits up to 400 ms so a repeating timer has time to find the menu added after injection
        // and set its inline styles.
        client.waitForBackgroundJavaScript(400);
        assertEquals("none hidden 0 none", eval("[later.style.display, later.style.visibility,"
                + " later.style.opacity, later.style.pointerEvents].join(' ')"));
        assertEquals("[]", eval("JSON.stringify(errors)"));
    }

    @Test
    public void hideVideoPlayerMenusWithoutHeadLogsAndStartsNoInterval() throws Exception {
        // With head removed, the script should log exactly one error and leave the menu's inline
        // display empty, because no interval ran.
        inject(JavaScriptInjector::hideVideoPlayerMenus, "<div class='dplayer-menu' id='menu'></div>",
                "document.documentElement.removeChild(document.head)");

        client.waitForBackgroundJavaScript(400);
        assertEquals("true", eval("errors.length == 1"));
        assertEquals("", eval("document.getElementById('menu').style.display"));
    }

    @Test
    public void optimizeFullscreenExperienceEnablesControlsAndBlocksMenus() throws Exception {
        inject(JavaScriptInjector::optimizeFullscreenExperience,
                "<div class='dplayer'><video id='v' playsinline webkit-playsinline></video></div><p id='p'>text</p>", "");

        // Expects controls switched on and both inline-play attributes removed.
        assertEquals("true false false", eval("var v = document.getElementById('v');"
                + "[v.controls, v.hasAttribute('playsinline'), v.hasAttribute('webkit-playsinline')].join(' ')"));
        // All four events are cancelled, including contextmenu on a plain paragraph outside the
        // player.
        assertEquals("true true true true", eval("[fire(v, 'contextmenu'), fire(v, 'selectstart'),"
                + " fire(v, 'dragstart'), fire(document.getElementById('p'), 'contextmenu')].join(' ')"));

        // Calls the recorded observer callback by hand with a record naming a bare video and a div
        // that wraps one, so both direct and nested added videos must get the blocking listeners.
        eval("var direct = document.createElement('video'); document.body.appendChild(direct);"
                + "var box = document.createElement('div'); box.innerHTML = '<video></video>';"
                + "document.body.appendChild(box);"
                + "observers[0]([{ type: 'childList', addedNodes: [direct, box] }])");
        for (String video : new String[] {"direct", "box.firstChild"}) {
            assertEquals("true true true", eval("[fire(" + video + ", 'contextmenu'), fire(" + video
                    + ", 'selectstart'), fire(" + video + ", 'dragstart')].join(' ')"));
        }
        assertEquals("[]", eval("JSON.stringify(errors)"));
    }

    @Test
    public void onlyALongPressOnAPlayerHasItsTouchendCancelled() throws Exception {
        // Setup replaces Date.now with a counter so press can advance time by ms between
        // touchstart and touchend; the expected result is a 600 ms press outside the player not
        // cancelled, a 200 ms press on the player not cancelled, and a 600 ms press on the player
        // cancelled.
        inject(JavaScriptInjector::optimizeFullscreenExperience,
                "<div class='my-player'><span id='s'>play</span></div><p id='p'>text</p>",
                "var now = 0; Date.now = function() { return now; };"
                        + "function press(target, ms) {"
                        + "  fire(target, 'touchstart', 1); now += ms;"
                        + "  return fire(target, 'touchend', 1);"
                        + "}");

        // HtmlUnit keeps a { once: true } listener, so the presses go in an order where a touchend
        // listener left from an earlier press gives the same answer.
        assertEquals("false false true", eval("var s = document.getElementById('s');"
                + "[press(document.getElementById('p'), 600), press(s, 200), press(s, 600)].join(' ')"));
    }

    @Test
    public void optimizeFullscreenExperienceWithoutBodyLogsAfterEarlierSteps() throws Exception {
        // Removes body and appends a video straight to html, so the steps that need only videos
        // and the document still run before the step that needs body fails.
        inject(JavaScriptInjector::optimizeFullscreenExperience, "",
                "document.documentElement.removeChild(document.body);"
                        + "var v = document.createElement('video'); document.documentElement.appendChild(v)");

        assertEquals("true", eval("errors.length == 1"));
        // The video has controls and a contextmenu on html is cancelled, which shows those steps
        // finished before the single logged error.
        assertEquals("true true", eval("v.controls + ' ' + fire(document.documentElement, 'contextmenu')"));
    }
}
