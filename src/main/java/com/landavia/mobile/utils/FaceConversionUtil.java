/*
 * Loads the emoji table once into a list and a code-keyed map, then turns matching bracketed codes
 * in text into image spans. getExpressionString calls getFileText itself, so callers need not load
 * first.
 */
package com.landavia.mobile.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.landavia.mobile.user.models.ChatEmoji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji table (assets/emoji: "drawable name,code" per line) and the text-to-image conversion.
 */
public class FaceConversionUtil {

	/**
	 * Matches a bracketed run with no brackets inside, e.g. "[smile]" in "hi[smile]".
	 */
	private static final Pattern CODE = Pattern.compile("\\[[^\\[\\]]+\\]");
	private static FaceConversionUtil mFaceConversionUtil;

	private final Map<String, ChatEmoji> emojiMap = new HashMap<String, ChatEmoji>();
	public final List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();

	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	public synchronized void getFileText(Context context) {
		// A non-empty list means the table is loaded; an empty or unreadable file leaves it empty,
		// so each later call reads the asset again.
		if (!emojis.isEmpty()) {
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("emoji"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Limit 2 splits at the first comma only, so a code may itself hold commas; lines
				// without a comma are skipped.
				String[] parts = line.split(",", 2);
				if (parts.length < 2) {
					continue;
				}
				ChatEmoji emoji = new ChatEmoji();
				emoji.setFaceName(parts[0]);
				emoji.setCharacter(parts[1]);
				emoji.setId(context.getResources().getIdentifier(parts[0], "drawable", context.getPackageName()));
				// A repeated code keeps the last entry in the map while both stay in the list.
				emojiMap.put(parts[1], emoji);
				emojis.add(emoji);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannable = new SpannableString(str == null ? "" : str);
		getFileText(context);
		Matcher matcher = CODE.matcher(spannable);
		while (matcher.find()) {
			ChatEmoji emoji = emojiMap.get(matcher.group());
			// Codes not in the table, or without a drawable, stay as plain text.
			if (emoji == null || emoji.getId() == 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(emoji.getId());
			// Each image is a 20dp square, e.g. 60px at density 3.
			int size = (int) (20 * context.getResources().getDisplayMetrics().density);
			drawable.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
