/*
 * Wires the chat input row once its children are inflated: the face button toggles the emoji grid,
 * and a tapped grid cell inserts that emoji into the message box and tells the listener. The grid
 * reads FaceConversionUtil's shared list, so the table is loaded before the adapter is set.
 */
package com.landavia.mobile.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.ChatEmoji;

/**
 * The chat's input bar with its emoji panel: the face button (R.id.btn_face) shows or hides the
 * panel (R.id.face_grid); a chosen emoji's code goes into R.id.et_sendmessage, drawn as its image.
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * switchToTextInput runs before each panel toggle; onCorpusSelected runs after an emoji is
	 * inserted.
	 */
	public interface OnCorpusSelectedListener {
		void onCorpusSelected(ChatEmoji emoji);

		void switchToTextInput(View v);
	}

	private OnCorpusSelectedListener mListener;
	private GridView faceGrid;
	private EditText msgEdit;

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the lookups happen here rather than in the
		// constructor.
		msgEdit = (EditText) findViewById(R.id.et_sendmessage);
		faceGrid = (GridView) findViewById(R.id.face_grid);
		findViewById(R.id.btn_face).setOnClickListener(this);
		FaceConversionUtil.getInstace().getFileText(getContext());
		faceGrid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return FaceConversionUtil.getInstace().emojis.size();
			}

			public Object getItem(int position) {
				return FaceConversionUtil.getInstace().emojis.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled cell when the grid offers one.
				ImageView iv = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
				iv.setImageResource(((ChatEmoji) getItem(position)).getId());
				return iv;
			}
		});
		faceGrid.setOnItemClickListener(this);
	}

	// 表情按钮:先切回文字输入并收起键盘,再显示或隐藏表情面板
	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.switchToTextInput(v);
		}
		// Toggles on every press, whatever the listener did.
		faceGrid.setVisibility(faceGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatEmoji emoji = (ChatEmoji) parent.getItemAtPosition(position);
		// getSelectionStart is -1 with no cursor, so the emoji then goes to the start; inserting
		// the spannable shows the image at once.
		msgEdit.getText().insert(Math.max(msgEdit.getSelectionStart(), 0),
				FaceConversionUtil.getInstace().getExpressionString(getContext(), emoji.getCharacter()));
		if (mListener != null) {
			mListener.onCorpusSelected(emoji);
		}
	}

	public void hiddenFace() {
		faceGrid.setVisibility(View.GONE);
	}
}
