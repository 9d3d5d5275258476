package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat emoji set: Unicode emoji for the picker, with text codes like "[smile]" (as older
 * clients send them) turned into the emoji when shown. Also edits an input field the way the
 * emoji panel's keys do.
 */
public class EmojiUtils {

    /**
     * Parallel to CODES by index: NAMES[i] is the code for CODES[i]. Both must keep the same
     * length and order.
     */
    private static final String[] NAMES = {
            "grinning", "beam", "joy", "smiley", "smile", "sweat_smile", "laughing", "wink", "blush", "yum",
            "sunglasses", "heart_eyes", "kiss", "kissing", "kissing_smile", "kissing_closed", "slight_smile", "hug", "thinking", "neutral",
            "expressionless", "no_mouth", "roll_eyes", "smirk", "persevere", "sad_relieved", "open_mouth", "hushed", "sleepy", "tired",
            "sleeping", "relieved", "tongue", "wink_tongue", "squint_tongue", "unamused", "sweat", "pensive", "confused", "upside_down",
            "astonished", "frown", "confounded", "disappointed", "worried", "triumph", "cry", "sob", "frowning", "anguished",
            "fearful", "weary", "grimace", "cold_sweat", "scream", "flushed", "dizzy", "rage", "angry", "mask",
            "innocent", "devil", "ghost", "poop", "thumbs_up", "thumbs_down", "clap", "pray", "muscle", "ok",
            "wave", "tada", "gift", "rose", "broken_heart", "sparkling_heart", "fire", "star", "beer", "cake"};

    private static final int[] CODES = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B,
            0x1F60E, 0x1F60D, 0x1F618, 0x1F617, 0x1F619, 0x1F61A, 0x1F642, 0x1F917, 0x1F914, 0x1F610,
            0x1F611, 0x1F636, 0x1F644, 0x1F60F, 0x1F623, 0x1F625, 0x1F62E, 0x1F62F, 0x1F62A, 0x1F62B,
            0x1F634, 0x1F60C, 0x1F61B, 0x1F61C, 0x1F61D, 0x1F612, 0x1F613, 0x1F614, 0x1F615, 0x1F643,
            0x1F632, 0x1F641, 0x1F616, 0x1F61E, 0x1F61F, 0x1F624, 0x1F622, 0x1F62D, 0x1F626, 0x1F627,
            0x1F628, 0x1F629, 0x1F62C, 0x1F630, 0x1F631, 0x1F633, 0x1F635, 0x1F621, 0x1F620, 0x1F637,
            0x1F607, 0x1F608, 0x1F47B, 0x1F4A9, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F4AA, 0x1F44C,
            0x1F44B, 0x1F389, 0x1F381, 0x1F339, 0x1F494, 0x1F496, 0x1F525, 0x1F31F, 0x1F37A, 0x1F382};

    /**
     * Only lowercase letters and underscores match, so "[Smile]" stays text.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("\\[([a-z_]+)\\]");

    private static EmojiUtils instance;

    private final ArrayList<String> emojiList = new ArrayList<>();
    private final HashMap<String, String> emojiByCode = new HashMap<>();

    private EmojiUtils() {
        for (int i = 0; i < CODES.length; i++) {
            // Every code here is above 0xFFFF, so each emoji is a surrogate pair of two chars.
            String emoji = new String(Character.toChars(CODES[i]));
            emojiList.add(emoji);
            emojiByCode.put("[" + NAMES[i] + "]", emoji);
        }
    }

    /**
     * Builds the emoji tables once; they are code data, so the context is not kept.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new EmojiUtils();
        }
    }

    public static EmojiUtils getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * Shows text with its emoji codes as emoji, keeping the spans text already carries.
     */
    public static void setText(TextView textView, CharSequence text) {
        // The context is never used, so null is enough here.
        textView.setText(getInstance(null).replaceCodes(text));
    }

    /**
     * Returns text with every known code such as "[smile]" replaced by its emoji; unknown
     * bracketed words stay as they are.
     */
    public String parse(String text) {
        return text == null ? null : replaceCodes(text).toString();
    }

    /**
     * The emoji in picker order (80: four pages of 20).
     */
    public ArrayList<String> getEmojiList() {
        // A copy, so callers cannot change the picker order.
        return new ArrayList<>(emojiList);
    }

    /**
     * Puts emoji at the cursor, replacing the selection if there is one, and leaves the cursor
     * after it.
     */
    public static void insertEmoji(EditText editText, String emoji) {
        if (emoji == null || emoji.isEmpty()) {
            return;
        }
        Editable text = editText.getText();
        // The selection ends can be reversed, so min and max are taken.
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        // -1 means no cursor; the emoji is then appended at the end.
        if (start < 0) {
            start = end = text.length();
        }
        text.replace(start, end, emoji);
        // Capped at the field's length, since setSelection past the end throws.
        editText.setSelection(Math.min(start + emoji.length(), editText.length()));
    }

    /**
     * Acts as the delete key: removes the selection, or else the whole emoji (surrogate pair,
     * variation selector, skin tone and joined sequences included), emoji code or character
     * before the cursor.
     */
    public static void deleteEmoji(EditText editText) {
        Editable text = editText.getText();
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        // With no cursor, deletion acts as if the cursor were at the end.
        if (end < 0) {
            start = end = text.length();
        }
        if (start == end) {
            if (end == 0) {
                return;
            }
            // Codes are tried first, so a typed "[smile]" is removed whole rather than just its
            // ']'.
            start = codeStartBefore(text, end);
            if (start < 0) {
                start = emojiStartBefore(text, end);
            }
        }
        text.delete(start, end);
        editText.setSelection(start);
    }

    private SpannableStringBuilder replaceCodes(CharSequence text) {
        // The builder copies text with its spans, so existing styling survives the replacements.
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        // All matches are collected before any replacement, because replacing changes the length
        // of the builder.
        Matcher matcher = CODE_PATTERN.matcher(builder.toString());
        ArrayList<int[]> ranges = new ArrayList<>();
        while (matcher.find()) {
            if (emojiByCode.containsKey(matcher.group())) {
                ranges.add(new int[]{matcher.start(), matcher.end()});
            }
        }
        // From the end, so earlier offsets stay valid.
        for (int i = ranges.size() - 1; i >= 0; i--) {
            int[] r = ranges.get(i);
            builder.replace(r[0], r[1], emojiByCode.get(builder.subSequence(r[0], r[1]).toString()));
        }
        return builder;
    }

    /** Start of a known emoji code ending at end, or -1. */
    private static int codeStartBefore(CharSequence text, int end) {
        // Callers ensure end > 0.
        if (text.charAt(end - 1) != ']') {
            return -1;
        }
        // Looks back at most 20 chars, which covers the longest code, "[sparkling_heart]" at 17.
        // The nearest '[' decides, so "[a[smile]" deletes "[smile]".
        for (int i = end - 2; i >= 0 && end - i <= 20; i--) {
            if (text.charAt(i) == '[') {
                return getInstance(null).emojiByCode.containsKey(text.subSequence(i, end).toString()) ? i : -1;
            }
        }
        return -1;
    }

    private static int emojiStartBefore(CharSequence text, int end) {
        int start = stepBack(text, end);
        // A zero-width joiner (U+200D) links emoji into one sequence. Step over the joiner and the
        // emoji before it, repeating for chains. start >= 2 keeps something in front of the
        // joiner.
        while (start >= 2 && text.charAt(start - 1) == '\u200D') {
            start = stepBack(text, start - 1);
        }
        return start;
    }

    /** Steps back over one code point and any modifiers attached to it. */
    private static int stepBack(CharSequence text, int end) {
        int start = end;
        int cp;
        do {
            // codePointBefore reads a surrogate pair as one code point.
            cp = Character.codePointBefore(text, start);
            start -= Character.charCount(cp);
        } while (start > 0 && isModifier(cp));
        return start;
    }

    private static boolean isModifier(int cp) {
        // Variation selectors FE0F and FE0E, the combining keycap 20E3, and skin tones 1F3FB to
        // 1F3FF.
        return cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3 || (cp >= 0x1F3FB && cp <= 0x1F3FF);
    }
}
