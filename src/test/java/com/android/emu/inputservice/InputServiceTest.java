/*
 * Robolectric tests for InputService that drive it through its InputMethod interface against an
 * EditText in a real Robolectric Activity. Host actions arrive as broadcasts carrying actionId and
 * text extras. Results are read back from the editor's text, from the EMU_IME_NOTICE broadcasts
 * the service sends, and from its private views, which the tests reach by reflection. The per-app
 * config is a file named input in a temporary folder, and the service rereads it only after time
 * passes, so tests move the clock when they change it. Before each test, setUp creates, attaches
 * and binds the service; start must then run before actions reach an editor, and show must run
 * before the input view is checked.
 */
package com.android.emu.inputservice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Process;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InputServiceTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final int MULTI_LINE = TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private InputService service;
    private InputMethod im;
    private EditText edit;
    /**
     * Records editor action ids in order. The listener records only actions that come without a
     * KeyEvent, and it consumes only those.
     */
    private final List<Integer> actions = new ArrayList<>();

    @Before public void setUp() {
        // The property is set before the service is built, so any config path asked for through
        // LdUtils falls in this test's own temporary folder.
        System.setProperty("ldutils.config.dir", folder.getRoot().getPath());
        service = Robolectric.buildService(InputService.class).create().get();
        im = service.onCreateInputMethodInterface();
        // Robolectric's window manager has no display areas to attach the IME's window context to.
        ReflectionHelpers.setField(ReflectionHelpers.getField(service, "mController"), "mAttachedToDisplayArea", 1);
        im.attachToken(new Binder());
        im.bindInput(new InputBinding(null, null, Process.myUid(), Process.myPid()));
        // The host side sends as the shell, which holds INJECT_EVENTS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INJECT_EVENTS);
    }

    /**
     * Overwrites the config file without moving the clock, so the service may keep using the
     * contents it read earlier.
     */
    private void write(String lines) throws IOException {
        try (FileWriter writer = new FileWriter(new File(folder.getRoot(), "input"))) {
            writer.write(lines);
        }
    }

    /**
     * Moving the clock 4 seconds passes the 3 second interval noted in
     * configShowsKeyboardForPartOfPackageName, so the next startInput reads the new lines.
     */
    private void config(String lines) throws IOException {
        write(lines);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
    }

    /**
     * The EditText itself is always MULTI_LINE. The inputType and imeOptions the service sees come
     * only from the EditorInfo passed to startInput.
     */
    private void start(String packageName, int inputType, int imeOptions) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        edit = new EditText(controller.get());
        edit.setInputType(MULTI_LINE);
        edit.setOnEditorActionListener((v, actionId, event) -> event == null && actions.add(actionId));
        controller.get().setContentView(edit);
        edit.requestFocus();
        controller.windowFocusChanged(true);
        EditorInfo ei = new EditorInfo();
        InputConnection ic = edit.onCreateInputConnection(ei);
        // These fields are set after onCreateInputConnection so that they overwrite what the
        // EditText wrote into the EditorInfo.
        ei.packageName = packageName;
        ei.inputType = inputType;
        ei.imeOptions = imeOptions;
        im.startInput(ic, ei);
        // Idling runs the work the service posted, such as notices and view changes, before the
        // test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void show() {
        im.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sends an action the way the host does. The ids these tests use are 1 to set composing text,
     * 2 to commit text, and 8 and 9 for editor actions.
     */
    private void send(int actionId, String text) {
        Intent intent = new Intent("android.intent.action.EMU_IME_ACTION");
        intent.putExtra("actionId", actionId);
        intent.putExtra("text", text);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Robolectric keeps every broadcast sent during the test, oldest first, so this list only
     * grows within a test.
     */
    private List<Intent> notices() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.EMU_IME_NOTICE".equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException when no notice has been sent yet.
     */
    private Intent lastNotice() {
        List<Intent> sent = notices();
        return sent.get(sent.size() - 1);
    }

    private String text() {
        return edit.getText().toString();
    }

    /**
     * Checks that the manifest declares the service as an input method. It then checks that a
     * commit is ignored while INJECT_EVENTS is denied and applied once the permission is granted
     * again.
     */
    @Test public void startRegistersTheReceiver() {
        ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(InputService.class.getName(), info.name);
        assertEquals(Manifest.permission.BIND_INPUT_METHOD, info.permission);
        assertEquals(R.xml.method, info.metaData.getInt("android.view.im"));
        start("com.example.app", TEXT, 0);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INJECT_EVENTS);
        send(2, "from any app");
        // The editor holds only hello after the second send, so nothing from the denied broadcast
        // was queued.
        assertEquals("", text());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INJECT_EVENTS);
        send(2, "hello");
        assertEquals("hello", text());
    }

    /**
     * The first notice is sent on startInput: id 1, the inputType and imeOptions as given, and
     * password true. show then sends enable true, and unbindInput sends enable and startInput both
     * false.
     */
    @Test public void noticeTellsInputStatus() {
        start("com.example.app", TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_GO);
        Intent notice = notices().get(0);
        assertEquals(1, notice.getIntExtra("noticeId", 0));
        assertTrue(notice.getBooleanExtra("startInput", false));
        assertTrue(notice.getBooleanExtra("password", false));
        assertEquals(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, notice.getIntExtra("inputType", 0));
        assertEquals(EditorInfo.IME_ACTION_GO, notice.getIntExtra("imeOptions", 0));
        show();
        Intent enabled = lastNotice();
        assertTrue(enabled.getBooleanExtra("enable", false));
        im.unbindInput();
        Intent disabled = lastNotice();
        assertFalse(disabled.getBooleanExtra("enable", true));
        assertFalse(disabled.getBooleanExtra("startInput", true));
    }

    @Test public void passwordVariationsAndSkippedEditors() throws IOException {
        for (int variation : new int[] {InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS}) {
            start("com.example.app", TEXT | variation, 0);
            Intent notice = lastNotice();
            // The visible and web password variations count as passwords and email address does
            // not.
            assertEquals(variation != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, notice.getBooleanExtra("password", false));
            im.unbindInput();
        }
        int sent = notices().size();
        // An inputType 0 editor with no config entry is skipped, so neither startInput nor show
        // adds a notice.
        start("com.example.app", 0, 0);
        show();
        assertEquals(sent, notices().size());
        // A config line names part of a package name and then options. With disable_skip, the same
        // inputType 0 editor now gets a startInput notice, and disable_composing is reported in
        // it.
        config("example disable_skip disable_composing\n");
        start("com.example.app", 0, 0);
        Intent notice = lastNotice();
        assertTrue(notice.getBooleanExtra("startInput", false));
        assertTrue(notice.getBooleanExtra("disableComposing", false));
    }

    @Test public void composeSetsComposingText() {
        start("com.example.app", TEXT, 0);
        send(1, "abc");
        assertEquals("abc", text());
        // A composing span from 0 to 3 shows that id 1 left abc composing rather than committed.
        assertEquals(0, BaseInputConnection.getComposingSpanStart(edit.getText()));
        assertEquals(3, BaseInputConnection.getComposingSpanEnd(edit.getText()));
    }

    @Test public void commitDeletesOnBackspaceAndSendsEnter() {
        start("com.example.app", MULTI_LINE, 0);
        // In a commit, \b deletes the character before it and #ENTER# gives a newline: abx, then
        // backspace, then enter leaves ab followed by a newline.
        send(2, "abx\b#ENTER#");
        assertEquals("ab\n", text());
    }

    /**
     * With SEARCH, one id 8 records SEARCH and id 9 adds nothing. With NEXT, one id 8 records NEXT
     * then SEND, and id 9 adds one more. A skipped inputType 0 editor receives neither editor
     * actions nor id 5.
     */
    @Test public void editorActions() {
        start("com.example.app", TEXT, EditorInfo.IME_ACTION_SEARCH);
        send(8, null);
        assertEquals(List.of(EditorInfo.IME_ACTION_SEARCH), actions);
        send(9, null);
        assertEquals(1, actions.size());
        actions.clear();
        start("com.example.app", TEXT, EditorInfo.IME_ACTION_NEXT);
        send(8, null);
        assertEquals(List.of(EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_SEND), actions);
        send(9, null);
        assertEquals(3, actions.size());
        actions.clear();
        start("com.example.app", 0, 0);
        send(8, null);
        send(5, "ignored");
        assertTrue(actions.isEmpty());
        assertEquals("", text());
    }

    /**
     * A commit sent before any startInput is dropped rather than held, since the editor later
     * holds only kept.
     */
    @Test public void actionWithoutInputIsHarmless() {
        send(2, "lost");
        start("com.example.app", TEXT, 0);
        send(2, "kept");
        assertEquals("kept", text());
    }

    /**
     * The service's current input view is the first child of its private mInputFrame.
     */
    private View inputView() {
        FrameLayout frame = ReflectionHelpers.getField(service, "mInputFrame");
        return frame.getChildAt(0);
    }

    private Keyboard keyboard() {
        return ((LatinKeyboardView) inputView()).getKeyboard();
    }

    /**
     * Gives null when no key has code 10, the same key that LatinKeyboard.setImeOptions relabels.
     */
    private CharSequence enterLabel() {
        for (Keyboard.Key key : keyboard().getKeys()) {
            if (key.codes[0] == 10) {
                return key.label;
            }
        }
        return null;
    }

    @Test public void configShowsKeyboardForPartOfPackageName() throws IOException {
        // example.shown occurs inside com.example.shown and other.app does not, so only the second
        // line matches.
        config("other.app show\nexample.shown show\n");
        start("com.example.shown", TEXT, EditorInfo.IME_ACTION_SEARCH);
        show();
        assertTrue(inputView() instanceof LatinKeyboardView);
        assertEquals("Search", enterLabel().toString());
        // Read again only after 3 seconds.
        write("nothing here\n");
        // The rewritten file is not read yet, so the old show entry still applies: a number editor
        // gets the symbols keyboard, and imeOptions 0 labels its enter key Enter.
        start("com.example.shown", InputType.TYPE_CLASS_NUMBER, 0);
        assertEquals(ReflectionHelpers.getField(service, "mSymbolsKeyboard"), keyboard());
        assertEquals("Enter", enterLabel().toString());
        // After 4 seconds the file with no matching line is read, so the next editor gets no
        // keyboard view.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        start("com.example.shown", TEXT, 0);
        assertFalse(inputView() instanceof LatinKeyboardView);
    }

    @Test public void noKeyboardWithoutShow() {
        start("com.example.app", TEXT, 0);
        show();
        View view = inputView();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        // Without a show entry, the input view measures 0 high within 480 by 800, yet the notice
        // still reports enable.
        assertEquals(0, view.getMeasuredHeight());
        assertTrue(lastNotice().getBooleanExtra("enable", false));
        // For this package name the input view is a Button even though the config has no show line
        // for it.
        start("com.rtsoft.growtopia", TEXT, 0);
        assertTrue(inputView() instanceof Button);
    }

    /**
     * Calls onKey directly with the key code as its only code, idling after each key so its effect
     * lands before the next one.
     */
    private void keys(int... codes) {
        for (int code : codes) {
            service.onKey(code, new int[] {code});
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test public void keysTypeIntoTheEditor() throws IOException {
        config("example show\n");
        start("com.example.app", MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
        show();
        keys('a', '.', ' ', 'b', '1', 'c', Keyboard.KEYCODE_DELETE, '\n');
        // With CAP_SENTENCES, the first a stays lower case while b after a full stop and space
        // becomes B. c is deleted before the newline.
        assertEquals("a. B1\n", text());
        // Two shifts lock capitals for d, space and e; two more unlock them, so f stays lower
        // case.
        keys(Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT, 'd', ' ', 'e');
        assertEquals("a. B1\nD E", text());
        keys(Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT, 'f');
        assertEquals("a. B1\nD Ef", text());
        service.swipeLeft();
        shadowOf(getMainLooper()).idle();
        service.onText("gh");
        // f is gone before gh is added, so swipeLeft removed the last character.
        assertEquals("a. B1\nD Egh", text());

        // KEYCODE_MODE_CHANGE toggles between the qwerty and symbols keyboards. On symbols, shift
        // toggles between the plain and shifted symbol keyboards.
        keys(Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals(ReflectionHelpers.getField(service, "mSymbolsKeyboard"), keyboard());
        keys(Keyboard.KEYCODE_SHIFT);
        assertEquals(ReflectionHelpers.getField(service, "mSymbolsShiftedKeyboard"), keyboard());
        keys(Keyboard.KEYCODE_SHIFT);
        assertEquals(ReflectionHelpers.getField(service, "mSymbolsKeyboard"), keyboard());
        keys(Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals(ReflectionHelpers.getField(service, "mQwertyKeyboard"), keyboard());
    }

    private CharSequence strip() {
        FrameLayout frame = ReflectionHelpers.getField(service, "mCandidatesFrame");
        // Reads the text of the CandidateView, the first child of the private mCandidatesFrame.
        return ((CandidateView) frame.getChildAt(0)).getText();
    }

    @Test public void stripShowsTheEditorsText() throws IOException {
        config("example.shown show show_text\n");
        start("com.example.app", TEXT, 0);
        show();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        start("com.example.shown", TEXT, 0);
        send(2, "ab");
        // With show_text, the strip mirrors the editor's text, so a commit of ab and then
        // composing cd show as abcd.
        assertEquals("ab", strip().toString());
        send(1, "cd");
        assertEquals("abcd", strip().toString());
        // A busy editor may answer null for the text around the cursor.
        EditorInfo ei = new EditorInfo();
        ei.packageName = "com.example.shown";
        ei.inputType = TEXT;
        // The wrapper answers null for the text on both sides of the cursor. After a key and a
        // commit, the strip must end up empty rather than fail.
        im.startInput(new InputConnectionWrapper(edit.onCreateInputConnection(ei), false) {
            @Override public CharSequence getTextBeforeCursor(int n, int flags) { return null; }
            @Override public CharSequence getTextAfterCursor(int n, int flags) { return null; }
        }, ei);
        shadowOf(getMainLooper()).idle();
        service.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        send(2, "ef");
        assertEquals("", strip().toString());
    }
}
