/*
 * Searches three sources as the user types and shows each in its own section: a server search of
 * users, a query of the local note database, and a server search of friends. Each text change
 * calls all three searches. The two server searches pass a static Handler to RequestUtil. That
 * Handler holds the activity weakly and remembers the text it was made for, and its reply is
 * applied only if the search box still holds that text. Each result rebuilds its ListView's
 * adapter and click listener, shows or hides its section layout and resizes the list to fit its
 * rows. A tap opens the screen for the tapped item.
 */
package com.brarero.broodon.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.changniannian.broodon.R;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseActivity;
import com.brarero.broodon.base.ImageLoaderSingleton;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.login.UserVO;
import com.brarero.broodon.mymessage.FriendMessageActivity;
import com.brarero.broodon.notes.NotesAdapter;
import com.brarero.broodon.notes.document.DocumentAddActivity;
import com.brarero.broodon.talk.CircleNetworkImageView;
import com.brarero.broodon.talk.TalkAdapter;
import com.brarero.broodon.talk.TalkMessageBrow;
import com.brarero.broodon.talk.VO.DocumentVO;
import com.brarero.broodon.talk.VO.ImageVO;
import com.brarero.broodon.talk.VO.MusicVO;
import com.brarero.broodon.talk.VO.VideoVO;
import com.brarero.broodon.talk.VO.VoiceVO;
import com.brarero.broodon.talk.image.ImageAddActivity;
import com.brarero.broodon.talk.music.MusicAddActivity;
import com.brarero.broodon.talk.record.RecordAddActivity;
import com.brarero.broodon.talk.service.NoteService;
import com.brarero.broodon.talk.video.VideoAddActivity;
import com.brarero.broodon.util.ImageUtil;
import com.brarero.broodon.util.RequestUtil;
import com.brarero.util.CommonUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    /**
     * Replaced on every applied user-search reply; the item click listener reads from this field
     * at click time, so a click always resolves against the newest list.
     */
    TalkAdapter talkAdapter;
    ContactsAdapter contactsAdapter;

    /**
     * Section wrappers toggled by result counts: nianshunian by the user search, jishuji by the
     * note search, nianhaoyou by the friend search.
     */
    LinearLayout nianshunian;
    LinearLayout jishuji;
    LinearLayout nianhaoyou;

    ListView talkListView;
    ListView noteListView;
    ListView contactsListView;

    /**
     * Search box; both handlers compare its current text with the text their request was made for.
     */
    EditText sed;

    int pages = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_home);
        talkListView = (ListView) findViewById(R.id.noteListView);
        noteListView = (ListView) findViewById(R.id.search_list_2);
        contactsListView = (ListView) findViewById(R.id.search_list_3);
        nianshunian = (LinearLayout) findViewById(R.id.nianshunian);
        jishuji = (LinearLayout) findViewById(R.id.jishuji);
        nianhaoyou = (LinearLayout) findViewById(R.id.nianhaoyou);
        findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultFinish();
            }
        });

        sed = (EditText) findViewById(R.id.search_home_title);

        // Every edit fires the watcher, including the setText("") done by the clear button, so
        // clearing runs the same path as typing.
        sed.addTextChangedListener(textWatcher);

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sed.setText("");
            }
        });
    }

    /**
     * Created when the activity object is constructed, before onCreate attaches it; only
     * afterTextChanged does any work.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // One request per source per edit. Typing "abc" sends server searches for "a", "ab"
            // and "abc"; only a reply whose text still equals the box's text is applied, so the
            // "abc" results win whatever the order in which replies arrive.
            initNian("" + s);
            initNoteNote("" + s);
            contactsPeople("" + s);
            // With empty text the two server searches send nothing, so their old results would
            // stay visible; these two sections are hidden here instead. jishuji is left to
            // initNoteNote, which runs even for empty text.
            if (CommonUtil.isEmpty(sed.getText().toString())) {
                nianshunian.setVisibility(View.GONE);
                nianhaoyou.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Sends nothing when the text is empty by CommonUtil.isEmpty. The handler's text is set before
     * the request is sent so that its reply can be matched against the box.
     */
    private void initNian(String s) {
        if (!CommonUtil.isEmpty(s)) {
            RequestUtil requestUtil = new RequestUtil();
            String url = "https://app.server.example//message/searchNian";
            Map<String, String> prams = new HashMap<String, String>();
            SearchNianHandler searchNianHandler = new SearchNianHandler(this);
            searchNianHandler.text = s;
            // Assumes a stored user: the getUser().getUsers() chain is dereferenced without any
            // check.
            prams.put("userId", ""+ UserUtil.getUser(this).getUsers().getUserId());
            prams.put("searchContent", ""+s);
            prams.put("userTel", "" + UserUtil.getUser(this).getUsers().getUserTel());

            requestUtil.request(url,
                    Request.Method.POST,
                    prams, null, searchNianHandler, this);
        }
    }

    /**
     * Static, holding only a weak reference, so a pending request does not keep a closed activity
     * reachable; a reply that arrives after the activity is collected is ignored.
     */
    static class SearchNianHandler extends Handler {
        WeakReference<SearchActivity> mActivity;
        String text;

        SearchNianHandler(SearchActivity activity) {
            mActivity = new WeakReference<SearchActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SearchActivity theActivity = mActivity.get();
            // An answer for text that has since changed is dropped.
            if (theActivity == null || !theActivity.sed.getText().toString().equals(text)) {
                return;
            }

            // Placed after the stale check, so a dropped reply touches neither the dialog nor the
            // loading layout.
            theActivity.dismissLoadingDialog();

            // Only what == 1 carries a response to parse; any other value skips straight to hiding
            // the loading layout.
            switch (msg.what) {
                case 1:
                    try {
                        // Expects a JSON object with a boolean "result" and a "value" string
                        // holding a JSON array. A missing key throws JSONException, which is
                        // printed, and the previous list stays on screen.
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            String value = jsonObject.getString("value");
                            Gson gson = new Gson();
                            // The TypeToken keeps the generic element type, so Gson builds UserVO
                            // objects.
                            List<UserVO> list = gson.fromJson(value, new TypeToken<List<UserVO>>() {
                            }.getType());

                            if (list.size() > 0) {
                                theActivity.nianshunian.setVisibility(View.VISIBLE);
                            } else {
                                theActivity.nianshunian.setVisibility(View.GONE);
                            }


                            // A new adapter per reply rather than an update of the old one, so the
                            // list always shows exactly the latest results.
                            theActivity.talkAdapter = new TalkAdapter(theActivity, list);
                            theActivity.talkListView.setAdapter(theActivity.talkAdapter);
                            theActivity.talkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("otherUser",theActivity.talkAdapter.getItem(position));
                                    intent.putExtras(bundle);
                                    intent.setClass(theActivity, TalkMessageBrow.class);
                                    theActivity.startActivity(intent);
                                }
                            });
                            // Must follow setAdapter so that the new rows are the ones measured
                            // for the list's height inside the ScrollView.
                            theActivity.setListViewHeightBasedOnChildren(theActivity.talkListView);

                        } else {
                            jsonObject.getString("msg");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
            // Runs for every reply that passes the stale check, whatever its what value or parse
            // result.
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    }

    /**
     * Caches a row's child views in its tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        CircleNetworkImageView item_image;
        TextView item_text;
        TextView item_detail_text;
        View divider;
    }

    /**
     * Queries the local database synchronously on the calling thread and, unlike the server
     * searches, runs for empty text too. The raw List can mix several VO types, and NotesAdapter
     * renders them together.
     */
    private void initNoteNote(String s) {
        AppContext appContext = (AppContext) getApplicationContext();
        List notesList = NoteService.getNote(appContext.getDatabase(), s);
        if (notesList.size() > 0) {
            jishuji.setVisibility(View.VISIBLE);
        } else {
            jishuji.setVisibility(View.GONE);
        }
        noteListView.setAdapter(new NotesAdapter(this, notesList));
        setListViewHeightBasedOnChildren(noteListView);
        noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The type is chosen by exact class name, so a subclass of one of these VOs
                // matches no branch, and an unmatched item does nothing on click. Each type opens
                // its own add screen with the VO under its own extra key and its own request code.
                Object object = noteListView.getAdapter().getItem(position);
                if (object.getClass().getName().equals(ImageVO.class.getName())) {
                    Intent intent = new Intent(SearchActivity.this, ImageAddActivity.class);
                    intent.putExtra("imageVO", (ImageVO) object);
                    startActivityForResult(intent, 15);
                } else if (object.getClass().getName().equals(MusicVO.class.getName())) {
                    Intent intent = new Intent(SearchActivity.this, MusicAddActivity.class);
                    intent.putExtra("musicVO", (MusicVO) object);
                    startActivityForResult(intent, 19);
                } else if (object.getClass().getName().equals(VideoVO.class.getName())) {
                    Intent intent = new Intent(SearchActivity.this, VideoAddActivity.class);
                    intent.putExtra("videoVO", (VideoVO) object);
                    startActivityForResult(intent, 16);
                } else if (object.getClass().getName().equals(VoiceVO.class.getName())) {
                    Intent intent = new Intent(SearchActivity.this, RecordAddActivity.class);
                    intent.putExtra("voiceVO", (VoiceVO) object);
                    startActivityForResult(intent, 18);
                } else if (object.getClass().getName().equals(DocumentVO.class.getName())) {
                    Intent intent = new Intent(SearchActivity.this, DocumentAddActivity.class);
                    intent.putExtra("documentVO", (DocumentVO) object);
                    startActivityForResult(intent, 17);
                }
            }
        });
    }


    /**
     * Same pattern as initNian against the friend endpoint, with the search text sent as
     * "condition"; it sends nothing for empty text.
     */
    public void contactsPeople(String s) {
        if (!CommonUtil.isEmpty(s)) {
            RequestUtil requestUtil = new RequestUtil();
            String url = "https://app.server.example//friend/findMyFriend";
            Map<String, String> prams = new HashMap<String, String>();
            ContactsHandler contactsHandler = new ContactsHandler(this);
            contactsHandler.text = s;
            prams.put("userId", "" + UserUtil.getUser(this).getUsers().getUserId());
            prams.put("condition", "" + s);

            requestUtil.request(url,
                    Request.Method.POST,
                    prams, null, contactsHandler, this);
        }


    }

    /**
     * Mirrors SearchNianHandler: weak reference, stale-text check, then parse and rebuild the
     * friend section.
     */
    static class ContactsHandler extends Handler {
        WeakReference<SearchActivity> mActivity;
        String text;

        ContactsHandler(SearchActivity activity) {
            mActivity = new WeakReference<SearchActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SearchActivity theActivity = mActivity.get();
            // An answer for text that has since changed is dropped.
            if (theActivity == null || !theActivity.sed.getText().toString().equals(text)) {
                return;
            }
            theActivity.dismissLoadingDialog();

            switch (msg.what) {
                case 1:
                    try {
                        String response = msg.getData().get("response").toString();
                        JSONObject jsonObject = new JSONObject(response);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            String value = jsonObject.getString("value");
                            Gson gson = new Gson();
                            // Final because the click listener captures it; taps index straight
                            // into this list, which is the one the adapter shows.
                            final List<FriendVO> list = gson.fromJson(value, new TypeToken<List<FriendVO>>() {
                            }.getType());
                            if (list.size() > 0) {
                                theActivity.nianhaoyou.setVisibility(View.VISIBLE);
                            } else {
                                theActivity.nianhaoyou.setVisibility(View.GONE);
                            }
                            theActivity.contactsAdapter = new ContactsAdapter(theActivity, list);
                            theActivity.contactsListView.setAdapter(theActivity.contactsAdapter);
                            theActivity.contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    FriendVO friendVO = list.get(position);
                                    Intent intent = new Intent(theActivity, FriendMessageActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("friendVO", friendVO);
                                    intent.putExtras(bundle);
                                    theActivity.startActivity(intent);
                                }
                            });
                            theActivity.setListViewHeightBasedOnChildren(theActivity.contactsListView);
                        }
                        // This break sits inside the try. On JSONException control leaves the
                        // catch and falls into default, which also breaks, so both paths end at
                        // hiddenRotateLoadingDataLayout. When result is false the friend section
                        // is left unchanged.
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
            theActivity.hiddenRotateLoadingDataLayout();
            super.handleMessage(msg);
        }
    }

    /**
     * Keeps the list it is given and reads it on every call, so the count and rows follow that
     * list.
     */
    static class ContactsAdapter extends BaseAdapter {
        private List<FriendVO> list;
        private Context context;

        public ContactsAdapter(SearchActivity theActivity, List<FriendVO> list) {
            this.list = list;
            context = theActivity;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is just its position in the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when there is no recycled view; otherwise it reuses the holder
            // stored in the recycled view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.address_book_child_item, null);
                holder = new ViewHolder();

                holder.item_image = (CircleNetworkImageView) convertView.findViewById(R.id.item_image);
                holder.item_text = (TextView) convertView.findViewById(R.id.item_text);
                holder.item_detail_text = (TextView) convertView.findViewById(R.id.item_detail_text);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FriendVO friendVO = list.get(position);
            // Called before setImageUrl, so the default image for the friend's sex is set before
            // the thumbnail load starts.
            ImageUtil.setDefaultErrorImage(friendVO.getUserSex(), holder.item_image);
            String thumbPath = ImageUtil.getImageThumb(friendVO.getUserImage());
            holder.item_image.setImageUrl(thumbPath, ImageLoaderSingleton.getInstance(context).getImageLoader());
            // Title fallback order: friend content, then nickname, then user name, then phone. For
            // example, with empty content and nickname "Lee" the row shows "Lee".
            if (!CommonUtil.isEmpty(friendVO.getFriendContent())) {
                holder.item_text.setText("" + friendVO.getFriendContent());
            } else if (!CommonUtil.isEmpty(friendVO.getUserNicename())) {
                holder.item_text.setText("" + friendVO.getUserNicename());
            } else if (!CommonUtil.isEmpty(friendVO.getUserName())) {
                holder.item_text.setText("" + friendVO.getUserName());
            } else {
                holder.item_text.setText("" + friendVO.getUserTel());
            }

            // Visibility is set in both branches because rows are recycled; otherwise a row could
            // keep the previous friend's signature.
            if (!CommonUtil.isEmpty(friendVO.getUserSign())) {
                holder.item_detail_text.setVisibility(View.VISIBLE);
                holder.item_detail_text.setText(friendVO.getUserSign());
            } else {
                holder.item_detail_text.setVisibility(View.GONE);
            }
            return convertView;
        }

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on both gaining and losing focus, and expects the layout to contain
        // R.id.scrollView.
        super.onWindowFocusChanged(hasFocus);
        // Keep the results scrolled to the top
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.scrollTo(0, 0);
    }

}
