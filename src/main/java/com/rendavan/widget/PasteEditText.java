/*
 * Edit text whose paste inserts clipboard text with bracketed emoji names already turned into
 * emoji images by ParseEmojiMsgUtil.
 */
package com.rendavan.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rendavan.widget.emoji.ParseEmojiMsgUtil;

/**
 * 聊天输入框：粘贴的文字中的表情符号[name]显示为表情图片
 */
public class PasteEditText extends EditText
{
	public PasteEditText(Context context)
	{
		this(context, null);
	}

	public PasteEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTextContextMenuItem(int id)
	{
		if (id == android.R.id.paste)
		{
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = clipboard.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
			{
				String text = clip.getItemAt(0).getText().toString();
				// Selection ends can be -1 without a selection and may be reversed, so they are
				// clamped and ordered before replacing.
				int start = Math.max(getSelectionStart(), 0);
				int end = Math.max(getSelectionEnd(), 0);
				getText().replace(Math.min(start, end), Math.max(start, end),
						ParseEmojiMsgUtil.getExpressionString(getContext(), text, "", "", 0));
				// Returning true skips the default paste; clips without text fall through to it.
				return true;
			}
		}
		return super.onTextContextMenuItem(id);
	}
}
