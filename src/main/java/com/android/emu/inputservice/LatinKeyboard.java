/*
 * Loads a keyboard from an XML layout and relabels its enter key to match the action that an
 * editor asks for in its imeOptions.
 */
package com.android.emu.inputservice;

import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

public class LatinKeyboard extends Keyboard {

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * Sets the label of the enter key (code 10) from the action that the
     * editor's imeOptions name.
     */
    void setImeOptions(Resources res, int options) {
        int labelId;
        // Only the action bits of imeOptions are used, so an action combined with flags still
        // picks its label. IME_ACTION_NONE, IME_ACTION_UNSPECIFIED and any other action fall
        // through to the Enter label.
        switch (options & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_GO:
                labelId = R.string.label_go_key;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                labelId = R.string.label_next_key;
                break;
            case EditorInfo.IME_ACTION_SEND:
                labelId = R.string.label_send_key;
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                labelId = R.string.label_search_key;
                break;
            case EditorInfo.IME_ACTION_DONE:
                labelId = R.string.label_done_key;
                break;
            default:
                labelId = R.string.label_enter_key;
                break;
        }
        // Every key whose first code is 10, the newline character, gets the label. A layout with
        // no such key is left unchanged.
        for (Key key : getKeys()) {
            if (key.codes[0] == 10) {
                key.label = res.getText(labelId);
            }
        }
    }
}
