/*
 * Implements an input method that normally stays invisible and is driven by broadcasts: a receiver
 * registered in onCreate turns "actionId" intents into composing text, committed text with
 * backspace and enter markers, or editor actions on the current InputConnection. Lifecycle
 * callbacks feed onInputStatus, which broadcasts an ACTION_EMU_IME_NOTICE whenever the enabled or
 * started state flips, carrying the editor's input type, IME options and a password flag. A
 * per-package config file, re-read at most once every 3 seconds by updateConfigFromFile, decides
 * whether a real keyboard and a text-showing candidate view appear, whether all-zero editors are
 * skipped, and whether composing is disabled. When the keyboard is shown, the KeyboardView
 * listener methods handle shift, caps lock, symbol switching and character commits.
 */
package com.android.emu.inputservice;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.util.LdUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.Space;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Objects;

public class InputService extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {
    // debug logging is disabled
    private static void LogDebug(String msg) {}

    /**
     * Set once in onCreate and used only by handleLanguageSwitch.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Inflated in onCreateInputView, so it is null until the framework first asks for an input
     * view; the null checks in the key and shift handlers depend on that.
     */
    private LatinKeyboardView mInputView;
    /**
     * Created only by onCreateCandidatesView while mShowInputUI is true, so a non-null value means
     * the text panel was set up for a "show" package.
     */
    private CandidateView mCandidateView;

    /**
     * Chosen by onStartInput from the editor's input class and applied to mInputView in
     * onStartInputView; onFinishInput resets it to the qwerty keyboard.
     */
    private LatinKeyboard mCurKeyboard;
    private LatinKeyboard mQwertyKeyboard;
    private LatinKeyboard mSymbolsKeyboard;
    private LatinKeyboard mSymbolsShiftedKeyboard;

    /**
     * Loaded from resources in onCreate; isWordSeparator tests one character at a time against it.
     */
    private String mWordSeparators;

    /**
     * Caps lock flips when shift is pressed twice within 800 ms; mLastShiftTime holds the first
     * press, or 0 right after a flip, so a third press starts a new pair.
     */
    private boolean mCapsLock;
    private long mLastShiftTime;

    public InputService() {
        super();
    }

    /**
     * Incoming command action; onCreate registers for it with INJECT_EVENTS as the broadcast
     * permission, so only senders holding that permission reach the receiver.
     */
    final String ACTION_EMU_IME_ACTION = "android.intent.action.EMU_IME_ACTION";
    /**
     * Outgoing status action, sent by onStartInput and onInputStatus with the extras noticeId=1,
     * enable, startInput, password, inputType, imeOptions and disableComposing.
     */
    final String ACTION_EMU_IME_NOTICE = "android.intent.action.EMU_IME_NOTICE";
    /**
     * Uptime of the last config file read. It is only updated when a package name was given, so
     * calls without one never start the 3 second reuse window.
     */
    private long mReadConfigMsLast = 0;
    /**
     * The four flags below come from the config line matching the current package and are replaced
     * together on each re-read.
     */
    private boolean mShowInputUI = false;
    private boolean mShowTextContent = false;
    private boolean mDisableSkipNullTypeEdit = false;
    private boolean mDisableComposing = false;
    /**
     * Dispatches on the "actionId" extra: 1 composes, 2 commits, 8 and 9 perform editor actions,
     * and any other value is ignored. Any exception is printed and swallowed so a malformed intent
     * does not stop the service.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equals(ACTION_EMU_IME_ACTION)) {
                        // A missing extra gives -1, which matches no case.
                        int actionId = intent.getIntExtra("actionId", -1);
                        String text = intent.getStringExtra("text");
                        switch (actionId) {
                        case 1:
                            // composing
                            doComposing(text);
                            break;
                        case 2:
                            // commit
                            doCommit(text);
                            break;
                        case 8:
                        case 9:
                            // perform action
                            doPerformAction(actionId);
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    @Override public void onCreate() {
        super.onCreate();
        // Only the command action is filtered; status notices go out through sendBroadcast and are
        // never received here.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_EMU_IME_ACTION);
        registerReceiver(mReceiver, filter, Manifest.permission.INJECT_EVENTS, null);
        mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must be loaded before the first onKey call, because isWordSeparator reads it without a
        // null check.
        mWordSeparators = getResources().getString(R.string.word_separators);
    }

    @Override public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Always false, so the editor is never replaced by a fullscreen extract view and the app stays
     * visible.
     */
    @Override public boolean onEvaluateFullscreenMode() {
        return false;
    }

    /**
     * mEnable and mStartInput mirror the state last reported; onInputStatus broadcasts only when
     * either differs from the requested value, and onStartInput sets mStartInput on its own.
     */
    private boolean mEnable = false;
    private boolean mStartInput = false;
    /**
     * Refreshes the config for the current package, then reports input as active unless the editor
     * is all-zero and skipping is on. The result is always the superclass decision, so skipping
     * changes only the broadcast, not whether the window is shown.
     */
    @Override public boolean onEvaluateInputViewShown() {
        boolean bSkip = false;
        try {
            EditorInfo ei = getCurrentInputEditorInfo();
            if (ei != null) {
                updateConfigFromFile(ei.packageName);

                LogDebug("onEvaluateInputViewShown inputType=" + ei.inputType + " imeOptions=" + ei.imeOptions);

                if (ei.inputType == InputType.TYPE_NULL && ei.imeOptions == EditorInfo.IME_NULL) {
                    Log.w(InputService.class.getSimpleName(), "onEvaluateInputViewShown inputType=" + ei.inputType + " imeOptions=" + ei.imeOptions);
                    // The "disable_skip" config word turns this skip off, so all-zero editors are
                    // reported as active too.
                    if (!mDisableSkipNullTypeEdit) {
                        // 0出现的可能性比较大
                        // 所有字段是0的话
                        // 认为不想处理
                        bSkip = true;
                    }
                }
            }
            else {
                LogDebug("onEvaluateInputViewShown ei=NULL");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (!bSkip) {
            onInputStatus(true);
        }
        return super.onEvaluateInputViewShown();
    }

    /**
     * Reports inactive before the superclass finishes the session, and resets the keyboard to
     * qwerty so the next session starts alphabetic unless onStartInput picks another.
     */
    @Override public void onFinishInput() {
        LogDebug("onFinishInput onInputStatus(false)");
        onInputStatus(false);
        super.onFinishInput();
        setCandidatesViewShown(false);
        mCurKeyboard = mQwertyKeyboard;
        if (mInputView != null) {
            mInputView.closing();
        }
    }

    /**
     * Each hide reports inactive; because onInputStatus only acts on a change, repeated hides send
     * a single notice.
     */
    @Override public void hideWindow() {
        LogDebug("hideWindow onInputStatus(false)");
        onInputStatus(false);
        super.hideWindow();
    }

    @Override public void onBindInput() {
        LogDebug("onBindInput");
        super.onBindInput();
    }

    /**
     * Unbinding also hides the text panel so stale content is not shown to the next client.
     */
    @Override public void onUnbindInput() {
        LogDebug("onUnbindInput onInputStatus(false)");
        onInputStatus(false);
        setCandidatesViewShown(false);
        super.onUnbindInput();
    }

    /**
     * Each non-empty line is split on whitespace; the first token is matched as a substring of the
     * package name and the rest are flags. For example, the line "example show show_text" matches
     * package "com.example.app" and sets mShowInputUI and mShowTextContent. The first matching
     * line with at least one flag wins, unknown flags are ignored, and a line holding only a
     * package token is skipped.
     */
    private void updateConfigFromFile(String packageName) {
        long curTimeMs = SystemClock.uptimeMillis();
        boolean bReuseConfig;
        if (curTimeMs < mReadConfigMsLast) {
            // 时钟回退, 重新读取配置
            bReuseConfig = false;
        }
        else if (curTimeMs - mReadConfigMsLast <= 3000) {
            // 在 3 秒钟以内再次调用则复用已读取的配置
            // 没必要再从文件读取了
            bReuseConfig = true;
        }
        else {
            bReuseConfig = false;
        }
        if (!bReuseConfig) {
            // These start false, so a missing file, an unreadable file or a package with no
            // matching line clears every flag on re-read.
            boolean bShowInputUI = false;
            boolean bShowTextContent = false;
            boolean bDisableSkipNullTypeEdit = false;
            boolean bDisableComposing = false;
            // Without a package name the file is not read and the timestamp is not advanced, so
            // all flags reset to false and the next call reads again.
            if (packageName != null) {
                String strConfigPath = LdUtils.get_valid_config_path("input");
                try (BufferedReader reader = new BufferedReader(new FileReader(strConfigPath))) {
                    String strLine;
                    while ((strLine = reader.readLine()) != null) {
                        strLine = strLine.trim();
                        if (!strLine.isEmpty()) {
                            String[] arItem = strLine.split("\\s+");
                            if (arItem.length >= 2 && packageName.indexOf(arItem[0]) >= 0) {
                                for (int i = 1; i < arItem.length; i++) {
                                    if (arItem[i].equals("show")) {
                                        bShowInputUI = true;
                                    }
                                    else if(arItem[i].equals("show_text")) {
                                        bShowTextContent = true;
                                    } else if (arItem[i].equals("disable_skip")) {
                                        bDisableSkipNullTypeEdit = true;
                                    }
                                    else if (arItem[i].equals("disable_composing")) {
                                        bDisableComposing = true;
                                    }
                                }
                                // Stops at the first matching line; later lines that also match
                                // the package are never seen.
                                break;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // do nothing
                }
                // Set even when reading failed, so a missing file is not retried for another 3
                // seconds.
                mReadConfigMsLast = curTimeMs;
            }
            mShowInputUI = bShowInputUI;
            mShowTextContent = bShowTextContent;
            mDisableSkipNullTypeEdit = bDisableSkipNullTypeEdit;
            mDisableComposing = bDisableComposing;
        }
    }

    /**
     * Picks the view for the session: the real keyboard when the package is configured with
     * "show", a transparent 5-pixel button for two listed packages so the input window stays
     * present but unseen, and an empty Space otherwise. setInputView runs on every start, so the
     * choice follows the current package.
     */
    @Override public void onStartInputView(EditorInfo attribute, boolean restarting) {
        LogDebug("onStartInputView inputType=" + attribute.inputType + " imeOptions=" + attribute.imeOptions + " packageName=" + attribute.packageName + " restarting=" + restarting);
        // Apply the selected keyboard to the input view.
        super.onStartInputView(attribute, restarting);
        // Applies the keyboard chosen in onStartInput and clears popups before the view may be
        // replaced below.
        mInputView.setKeyboard(mCurKeyboard);
        mInputView.closing();

        // Must run before the branch below, which reads mShowInputUI for this package.
        updateConfigFromFile(attribute.packageName);

        if (mShowInputUI) {
            // onCreateCandidatesView only builds a CandidateView while mShowInputUI is true, which
            // holds here, so the panel is created lazily the first time a "show" package starts
            // input.
            if (mCandidateView == null) {
                setCandidatesView(onCreateCandidatesView());
            }
            setInputView(mInputView);
        }
        else if (attribute.packageName.equals("com.tencent.tmgp.pubgm") || attribute.packageName.equals("com.rtsoft.growtopia")) {
            // Do not hide input method
            // Use a full transparent keyboard instead
            Button inputView = new Button(this);
            inputView.setBackgroundColor(Color.TRANSPARENT);
            inputView.setHeight(5);
            setInputView(inputView);
        }
        else {
            setInputView(new Space(this));
        }
    }

    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
        LogDebug("onStartInput restarting=" + restarting);
        // Sends its start notice directly rather than through onInputStatus, so it goes out on
        // every non-skipped start even if the state did not change; mStartInput becomes true while
        // mEnable keeps its last value.
        super.onStartInput(attribute, restarting);

        boolean bSkip = false;
        try {
            if (attribute != null) {
                updateConfigFromFile(attribute.packageName);

                LogDebug("onStartInput inputType=" + attribute.inputType + " imeOptions=" + attribute.imeOptions);

                if (attribute.inputType == InputType.TYPE_NULL && attribute.imeOptions == EditorInfo.IME_NULL) {
                    Log.w(InputService.class.getSimpleName(), "onStartInput inputType=" + attribute.inputType + " imeOptions=" + attribute.imeOptions);
                    if (!mDisableSkipNullTypeEdit) {
                        // 0出现的可能性比较大
                        // 所有字段是0的话
                        // 认为不想处理
                        bSkip = true;
                    }
                }

                if (!bSkip) {
                    // With mStartInput already true, a later onInputStatus(true) still broadcasts
                    // if mEnable is false, and then sets both.
                    mStartInput = true;

                    boolean bPasswordType = false;
                    // Only the variation bits are compared. For example, a text field with
                    // inputType TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD masks down to
                    // TYPE_TEXT_VARIATION_PASSWORD and is reported as a password.
                    int nType = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                    if (    nType == InputType.TYPE_TEXT_VARIATION_PASSWORD
                         || nType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                         || nType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                        bPasswordType = true;
                    }

                    Intent intent = new Intent(ACTION_EMU_IME_NOTICE);
                    intent.putExtra("noticeId", 1);
                    intent.putExtra("enable", mEnable);
                    intent.putExtra("startInput", mStartInput);
                    intent.putExtra("password", bPasswordType);
                    intent.putExtra("inputType", attribute.inputType);
                    intent.putExtra("imeOptions", attribute.imeOptions);
                    intent.putExtra("disableComposing", mDisableComposing);
                    sendBroadcast(intent);
                }
            }
            else {
                LogDebug("onStartInput attribute=NULL");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // We are now going to initialize our state based on the type of
        // text being edited.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            // Text fields use qwerty and take the initial shift state from the cursor caps mode.
            case InputType.TYPE_CLASS_TEXT:
                mCurKeyboard = mQwertyKeyboard;
                updateShiftKeyState(attribute);
                break;

            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                // Numbers and dates default to the symbols keyboard, with
                // no extra features.
                mCurKeyboard = mSymbolsKeyboard;
                break;

            case InputType.TYPE_CLASS_PHONE:
                // Phones will also default to the symbols keyboard, though
                // often you will want to have a dedicated phone keyboard.
                mCurKeyboard = mSymbolsKeyboard;
                break;

            default:
                // For all unknown input types, default to the alphabetic
                // keyboard with no special features.
                mCurKeyboard = mQwertyKeyboard;
                updateShiftKeyState(attribute);
        }

        // Update the label on the enter key, depending on what the application
        // says it will do.
        mCurKeyboard.setImeOptions(getResources(), attribute.imeOptions);
    }

    /**
     * Broadcasts only when mEnable or mStartInput differs from the request, then sets both to it.
     * For example, after onStartInput set mStartInput while mEnable was false, onInputStatus(true)
     * sends one notice and a second call sends nothing. The editor details are read fresh from the
     * current editor info.
     */
    private void onInputStatus(boolean enable) {
        if (mEnable != enable || mStartInput != enable) {
            mEnable = enable;
            mStartInput = enable;
            boolean bPasswordType = false;
            // These zero defaults are sent when there is no current editor.
            int nImeOptions = 0;
            int nInputType = 0;
            try {
                EditorInfo ei = getCurrentInputEditorInfo();
                if (ei != null) {
                    int nType = ei.inputType & InputType.TYPE_MASK_VARIATION;
                    if (nType == InputType.TYPE_TEXT_VARIATION_PASSWORD || nType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || nType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                        bPasswordType = true;
                    }
                    nImeOptions = ei.imeOptions;
                    nInputType = ei.inputType;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(ACTION_EMU_IME_NOTICE);
            intent.putExtra("noticeId", 1);
            intent.putExtra("enable", enable);
            intent.putExtra("startInput", mStartInput);
            intent.putExtra("password", bPasswordType);
            intent.putExtra("inputType", nInputType);
            intent.putExtra("imeOptions", nImeOptions);
            intent.putExtra("disableComposing", mDisableComposing);
            sendBroadcast(intent);
        }
    }

    /**
    * Deal with the editor reporting movement of its cursor.
    */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                                int newSelStart, int newSelEnd,
                                                int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
    }

    /**
     * Acts only with a live connection and an editor that is not all-zero. Action 8 performs the
     * editor's declared action, then also sends IME_ACTION_SEND unless that action was SEND,
     * SEARCH or GO; for example, an editor declaring NEXT gets NEXT and then SEND. Action 9
     * performs NEXT only if the editor declares NEXT.
     */
    void doPerformAction(int actionId) {
        InputConnection cn = getCurrentInputConnection();
        EditorInfo ei = getCurrentInputEditorInfo();
        if (cn != null && ei != null && (ei.inputType != InputType.TYPE_NULL || ei.imeOptions != EditorInfo.IME_NULL)) {
            if (actionId == 8) {
                int action = EditorInfo.IME_ACTION_DONE;
                // IME_ACTION_UNSPECIFIED and any value not listed keep the DONE default.
                switch (ei.imeOptions & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_NONE:
                    case EditorInfo.IME_ACTION_DONE:
                        action = EditorInfo.IME_ACTION_DONE;
                        break;
                    case EditorInfo.IME_ACTION_GO:
                        action = EditorInfo.IME_ACTION_GO;
                        break;
                    case EditorInfo.IME_ACTION_SEARCH:
                        action = EditorInfo.IME_ACTION_SEARCH;
                        break;
                    case EditorInfo.IME_ACTION_SEND:
                        action = EditorInfo.IME_ACTION_SEND;
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        action = EditorInfo.IME_ACTION_NEXT;
                        break;
                    case EditorInfo.IME_ACTION_PREVIOUS:
                        action = EditorInfo.IME_ACTION_PREVIOUS;
                        break;
                }
                cn.performEditorAction(action);
                if (action != EditorInfo.IME_ACTION_SEND && action != EditorInfo.IME_ACTION_SEARCH && action != EditorInfo.IME_ACTION_GO) {
                    cn.performEditorAction(EditorInfo.IME_ACTION_SEND);
                }
            }
            else if (actionId == 9) {
                // perform IME_ACTION_NEXT
                if ((ei.imeOptions&EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                    cn.performEditorAction(EditorInfo.IME_ACTION_NEXT);
                }
            }
        }
    }

    void doComposing(String text) {
        //setComposingText只是插入临时文本摆设而已
        //编辑器不一定允许文字插入其中
        getCurrentInputConnection().setComposingText(text, 1);

        if (mCandidateView != null && mShowInputUI && mShowTextContent) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                // Reads up to 1024 characters on each side of the cursor; a null read becomes an
                // empty string, and the two halves are joined with no cursor marker.
                String content = Objects.toString(ic.getTextBeforeCursor(1024, 0), "");
                content += Objects.toString(ic.getTextAfterCursor(1024, 0), "");
                mCandidateView.updateText(content);
                setCandidatesViewShown(true);
            }
        }
    }

    /**
     * Text without a backspace or "#ENTER#" is committed in one call. Otherwise "#ENTER#" becomes
     * a form feed and each character is handled alone: backspace deletes one character before the
     * cursor, form feed sends an Enter key, and anything else is committed. For example,
     * "ab\bc#ENTER#" commits a, commits b, deletes b, commits c, then presses Enter. A form feed
     * in the text is turned into Enter only on this slow path.
     */
    void doCommit(String text) {
        InputConnection ic = getCurrentInputConnection();
        if (text.indexOf('\b') == -1 && text.indexOf("#ENTER#") == -1) {
            getCurrentInputConnection().commitText(text, 1);
        }
        else {
            String replaced = text.replace("#ENTER#", "\f");
            for (int i = 0; i < replaced.length(); i++) {
                String substr = replaced.substring(i, i+1);

                if (substr.equals("\b")) {
                    //delete the character before the cursor
                    ic.deleteSurroundingText(1, 0);
                }
                else if (substr.equals("\f")) {
                    //send a ENTER key
                    final long eventTime = SystemClock.uptimeMillis();

                    // Key down
                    ic.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));

                    // Key up
                    ic.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
                }
                else {
                    ic.commitText(substr, 1);
                }
            }
        }

        // Refreshes the text panel after the edits, as doComposing does.
        if (mCandidateView != null && mShowInputUI && mShowTextContent) {
            if (ic != null) {
                String content = Objects.toString(ic.getTextBeforeCursor(1024, 0), "");
                content += Objects.toString(ic.getTextAfterCursor(1024, 0), "");
                mCandidateView.updateText(content);
                setCandidatesViewShown(true);
            }
        }
    }

    // 获取上下文(KITKAT 及以上使用默认显示器的上下文)
    Context getDisplayContext() {
        // On KITKAT and later the keyboards are built with a context for the default display; on
        // older versions the service itself is the context.
        Context result = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            result = createDisplayContext(wm.getDefaultDisplay());
        }
        return result;
    }

    /**
     * Creates the keyboards, again whenever the available display width
     * has changed.
     */
    @Override public void onInitializeInterface() {
        // The first call always builds the keyboards because mQwertyKeyboard is still null.
        // mLastDisplayWidth starts at 0 and is not set on that first build, so the next call with
        // a nonzero width, say 1080, rebuilds once and records 1080, and later calls at 1080
        // return early.
        Context displayContext = getDisplayContext();
        if (mQwertyKeyboard != null) {
            int displayWidth = getMaxWidth();
            if (displayWidth == mLastDisplayWidth) return;

            mLastDisplayWidth = displayWidth;
        }
        mQwertyKeyboard = new LatinKeyboard(displayContext, R.xml.qwerty);
        mSymbolsKeyboard = new LatinKeyboard(displayContext, R.xml.symbols);
        mSymbolsShiftedKeyboard = new LatinKeyboard(displayContext, R.xml.symbols_shift);
    }

    /**
     * Width used for the last rebuild; 0 until the second call of onInitializeInterface.
     */
    private int mLastDisplayWidth;

    /**
     * Called by the framework when your view for creating input needs to
     * be generated.  This will be called the first time your input method
     * is displayed, and every time it needs to be re-created such as due to
     * a configuration change.
     */
    @Override public View onCreateInputView() {
        // The inflated keyboard is kept in mInputView, but the superclass result is returned;
        // onStartInputView installs mInputView only for "show" packages.
        mInputView = (LatinKeyboardView)getLayoutInflater().inflate(R.layout.input, null);
        mInputView.setOnKeyboardActionListener(this);
        mInputView.setKeyboard(mQwertyKeyboard);
        return super.onCreateInputView();
    }

    /**
     * Called by the framework when your view for showing candidates needs to
     * be generated, like {@link #onCreateInputView}.
     */
    @Override public View onCreateCandidatesView() {
        // The default candidates view from the superclass is returned unless the package is
        // configured with "show".
        View retV;
        if (mShowInputUI) {
            mCandidateView = new CandidateView(this);
            mCandidateView.setService(this);
            retV = mCandidateView;
        }
        else {
            retV = super.onCreateCandidatesView();
        }
        return retV;
    }

    @Override public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        super.onCurrentInputMethodSubtypeChanged(subtype);
    }

    @Override public void onDisplayCompletions(CompletionInfo[] completions) {
        super.onDisplayCompletions(completions);
    }

    /**
     * The superclass handles the key first and its result is returned unchanged; the text panel is
     * refreshed only when "show" and "show_text" are on and the input view is visible.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = super.onKeyDown(keyCode, event);
        if (mCandidateView != null && mShowInputUI && mShowTextContent && isInputViewShown()) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                String content = Objects.toString(ic.getTextBeforeCursor(1024, 0), "");
                content += Objects.toString(ic.getTextAfterCursor(1024, 0), "");
                mCandidateView.updateText(content);
                setCandidatesViewShown(true);
            }
        }
        return res;
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same panel refresh as onKeyDown, so the text shown reflects the edit after the key is
        // released.
        boolean res = super.onKeyUp(keyCode, event);
        if (mCandidateView != null && mShowInputUI && mShowTextContent && isInputViewShown()) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                String content = Objects.toString(ic.getTextBeforeCursor(1024, 0), "");
                content += Objects.toString(ic.getTextAfterCursor(1024, 0), "");
                mCandidateView.updateText(content);
                setCandidatesViewShown(true);
            }
        }

        return res;
    }

    /**
     * Acts only while the qwerty keyboard is displayed. The caps mode is read for attr.inputType,
     * but only when the current editor has a non-zero type; shift is on when caps lock is on or
     * the caps mode is non-zero.
     */
    private void updateShiftKeyState(EditorInfo attr) {
        if (attr != null
                && mInputView != null && mQwertyKeyboard == mInputView.getKeyboard()) {
            int caps = 0;
            EditorInfo ei = getCurrentInputEditorInfo();
            if (ei != null && ei.inputType != InputType.TYPE_NULL) {
                caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
            }
            mInputView.setShifted(mCapsLock || caps != 0);
        }
    }

    /**
     * The events carry no timestamps; each key is sent as a down and then an up.
     */
    private void keyDownUp(int keyEventCode) {
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    /**
     * A newline becomes an Enter key and digits become key codes, for example '7' gives 7 - '0' +
     * KEYCODE_0, which is KEYCODE_7; any other code is committed as a single character.
     */
    private void sendKey(int keyCode) {
        switch(keyCode) {
            case '\n':
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            default:
                if (keyCode >= '0' && keyCode <= '9') {
                    keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
                } else {
                    getCurrentInputConnection().commitText(String.valueOf((char) keyCode), 1);
                }
                break;
        }
    }

    // Implementation of KeyboardViewListener
    public void onKey(int primaryCode, int[] keyCodes) {
        // Separators are checked first, so a separator code never reaches handleCharacter and its
        // shift refresh follows the sent key.
        if (isWordSeparator(primaryCode)) {
            // Handle separator
            sendKey(primaryCode);
            updateShiftKeyState(getCurrentInputEditorInfo());
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleBackspace();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            handleShift();
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            handleClose();
        } else if (primaryCode == -101) {
            // language switch key
            handleLanguageSwitch();
        } else if (primaryCode == -100) {
            // options key: nothing to do
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE
                && mInputView != null) {
            // Either symbols layout returns to qwerty, and entering symbols always starts
            // unshifted.
            Keyboard current = mInputView.getKeyboard();
            if (current == mSymbolsKeyboard || current == mSymbolsShiftedKeyboard) {
                mInputView.setKeyboard(mQwertyKeyboard);
            } else {
                mInputView.setKeyboard(mSymbolsKeyboard);
                mSymbolsKeyboard.setShifted(false);
            }
        } else {
            handleCharacter(primaryCode, keyCodes);
        }
    }

    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // The batch edit makes the editor apply the committed text as one change before the shift
        // state is refreshed.
        ic.beginBatchEdit();
        ic.commitText(text, 0);
        ic.endBatchEdit();
        updateShiftKeyState(getCurrentInputEditorInfo());
    }
    public void onPress(int primaryCode) {
    }
    public void onRelease(int primaryCode) {
    }
    public void swipeRight() {
    }

    /**
     * Swiping left deletes like backspace and swiping down closes the keyboard; the other gestures
     * do nothing.
     */
    public void swipeLeft() {
        handleBackspace();
    }

    public void swipeDown() {
        handleClose();
    }

    public void swipeUp() {
    }

    /**
     * Sent as a DEL key event rather than deleting through the connection, so the editor handles
     * it as a key press.
     */
    private void handleBackspace() {
        keyDownUp(KeyEvent.KEYCODE_DEL);
        updateShiftKeyState(getCurrentInputEditorInfo());
    }

    /**
     * On qwerty a single press toggles shift, but a second press within 800 ms turns caps lock on,
     * and while caps lock is on shift stays on whatever the view state. For example, press at t
     * sets mLastShiftTime=t and shifts; press at t+500 turns caps lock on; a later single press
     * leaves shift on. On symbols, shift swaps between the plain and shifted symbol layouts.
     */
    private void handleShift() {
        if (mInputView == null) {
            return;
        }

        Keyboard currentKeyboard = mInputView.getKeyboard();
        if (mQwertyKeyboard == currentKeyboard) {
            // Alphabet keyboard
            checkToggleCapsLock();
            mInputView.setShifted(mCapsLock || !mInputView.isShifted());
        } else if (currentKeyboard == mSymbolsKeyboard) {
            mSymbolsKeyboard.setShifted(true);
            mInputView.setKeyboard(mSymbolsShiftedKeyboard);
            mSymbolsShiftedKeyboard.setShifted(true);
        } else if (currentKeyboard == mSymbolsShiftedKeyboard) {
            mSymbolsShiftedKeyboard.setShifted(false);
            mInputView.setKeyboard(mSymbolsKeyboard);
            mSymbolsKeyboard.setShifted(false);
        }
    }

    /**
     * Upper-cases only when the input view is shown and shifted, and shift is not cleared after
     * the character, so capitals continue until shift is pressed again. The cast keeps only the
     * low 16 bits of the code.
     */
    private void handleCharacter(int primaryCode, int[] keyCodes) {
        int selectedKey = primaryCode;
        if (isInputViewShown()) {
            if (mInputView.isShifted()) {
                selectedKey = Character.toUpperCase(primaryCode);
            }
        }

        getCurrentInputConnection().commitText(String.valueOf((char) selectedKey), 1);
    }

    /**
     * Asks the framework to hide the window, then dismisses any open key popups.
     */
    private void handleClose() {
        requestHideSelf(0);
        mInputView.closing();
    }

    /**
     * Returns the window token of the input method dialog, or null when the dialog or its window
     * is absent; handleLanguageSwitch passes it to the input method manager.
     */
    private IBinder getToken() {
        final Dialog dialog = getWindow();
        if (dialog == null) {
            return null;
        }
        final Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        return window.getAttributes().token;
    }

    private void handleLanguageSwitch() {
        mInputMethodManager.switchToNextInputMethod(getToken(), false /* onlyCurrentIme */);
    }

    /**
     * Uses wall-clock time, so the 800 ms window compares the time of two consecutive shift
     * presses.
     */
    private void checkToggleCapsLock() {
        long now = System.currentTimeMillis();
        if (mLastShiftTime + 800 > now) {
            mCapsLock = !mCapsLock;
            mLastShiftTime = 0;
        } else {
            mLastShiftTime = now;
        }
    }

    private String getWordSeparators() {
        return mWordSeparators;
    }

    /**
     * The code is cast to a char and matched as a one-character substring of the separators
     * string.
     */
    public boolean isWordSeparator(int code) {
        String separators = getWordSeparators();
        return separators.contains(String.valueOf((char)code));
    }
}
