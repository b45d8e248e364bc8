/*
 * Picker that lists every saved note. Tapping a row returns that note serialized under
 * "documentVO" with RESULT_OK and closes the screen. The title button returns RESULT_CANCELED
 * instead. When the service returns null or no notes, the list is not set up and the noneData view
 * is shown instead.
 */
package com.brarero.broodon.notes.document;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.talk.VO.DocumentVO;
import com.brarero.broodon.talk.service.DocumentService;

import java.util.List;

public class DocumentSelectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_select);
		((TextView) findViewById(R.id.tv_top_title)).setText("选择笔记");
		LinearLayout btn_title_left = (LinearLayout) findViewById(R.id.btn_title_left);
		btn_title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An explicit cancel, so the caller can tell that backing out is different from
				// picking a note.
				setResult(Activity.RESULT_CANCELED);
				DocumentSelectActivity.this.finish();
			}
		});
		initData();
	}

	private void initData() {
		AppContext appContext = (AppContext) getApplicationContext();
		List<DocumentVO> list = DocumentService.getDocumentList(appContext.getDatabase());
		if (list != null && list.size() > 0) {

			ListView listView = (ListView) findViewById(R.id.documentListView);
			// final so the click listener can look up the tapped note from this adapter.
			final DocumentAdapter documentAdapter = new DocumentAdapter(this, list);
			listView.setAdapter(documentAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Bundle bundle = new Bundle();
					// The item is taken by row position from the adapter, whose getItem returns
					// Object, hence the cast.
					DocumentVO documentVO = (DocumentVO) documentAdapter.getItem(position);
					bundle.putSerializable("documentVO", documentVO);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					DocumentSelectActivity.this.setResult(Activity.RESULT_OK, intent);
					DocumentSelectActivity.this.finish();
				}
			});

		} else {
			// Covers both a null list and an empty one.
			findViewById(R.id.noneData).setVisibility(View.VISIBLE);
		}
	}
}
