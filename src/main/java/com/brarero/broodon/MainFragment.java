/*
 * Hosts a bottom bar with four tab buttons and a center button, and shows one child fragment at a
 * time in the tab_content container by showing and hiding fragments. onCreateView builds the four
 * tab fragments once and swaps in any that the fragment manager restored under the tags "tab0" to
 * "tab3". It then adds only the current tab and, when UserUtil.showMainGuide allows, posts the
 * guide popup. onClick resets the icons, pauses the current tab, then adds or resumes the target
 * tab. showTab then hides every other tab and records currentTab. The center button does not
 * change tabs; it opens a bottom dialog whose actions start other activities.
 */
package com.brarero.broodon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.changniannian.broodon.R;

import com.brarero.broodon.addressBook.AddressBookFragment;
import com.brarero.broodon.addressBook.friend.FriendVO;
import com.brarero.broodon.home.HomeFragment;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.notes.NotesFragment;
import com.brarero.broodon.talk.AddressListActvity;
import com.brarero.broodon.talk.NianNianActivity;
import com.brarero.broodon.util.Tools;
import com.brarero.broodon.walk.DotFragment;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment implements OnClickListener {

    private RadioGroup rgs;
    /**
     * Kept as a field because showMainGuidePop, run later from a posted Runnable, anchors the
     * guide popup to this button.
     */
    ImageButton rb_talk;
    /**
     * Root of the inflated layout. restoreRadioButton and onClick look up their buttons from it,
     * so both require onCreateView to have run first.
     */
    View view;

    /**
     * Index i is tab i, and it matches both the tag "tab" + i and the index each onClick case
     * uses. Being a field, the list outlives a recreated view on the same instance.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Starts at 0, so the home tab is shown first. Only showTab changes it, and getCurrentFragment
     * reads it to decide which tab gets paused.
     */
    int currentTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.activity_main_tab, container,
                false);
        // onCreateView can run again on the same instance when the view is rebuilt. Without this
        // guard the list would grow to eight entries and indices 4 to 7 would never be shown.
        if (fragments.isEmpty()) {
        fragments.add(new HomeFragment());// 首页

        fragments.add(new NotesFragment());// 记事蓝
        fragments.add(new DotFragment());// 走蓝点
        fragments.add(new AddressBookFragment());// 通讯簿
        }
        // After the activity is recreated, the manager has already restored the tabs it held.
        for (int i = 0; i < fragments.size(); i++) {
            // A null result keeps the freshly built instance. A restored one replaces it, so the
            // same tab is not added to the container a second time.
            Fragment restored = getFragmentManager().findFragmentByTag("tab" + i);
            if (restored != null) fragments.set(i, restored);
        }

        // 首页
        ImageButton rb_home = (ImageButton) view
                .findViewById(R.id.rb_home);
        // 记事蓝
        ImageButton rb_notes = (ImageButton) view
                .findViewById(R.id.rb_notes);
        // 小鸟
        rb_talk = (ImageButton) view
                .findViewById(R.id.rb_talk);
        // 走蓝点
        ImageButton rb_walk = (ImageButton) view
                .findViewById(R.id.rb_walk);
        // 通讯簿
        ImageButton rb_task = (ImageButton) view
                .findViewById(R.id.rb_task);

        rb_home.setOnClickListener(this);
        rb_notes.setOnClickListener(this);
        rb_talk.setOnClickListener(this);
        rb_walk.setOnClickListener(this);
        rb_task.setOnClickListener(this);


        // Only the current tab is added here. The other tabs are added the first time their button
        // is clicked. The transaction is committed even when the fragment was already added, in
        // which case it is empty.
        FragmentTransaction transaction = this.getFragmentManager()
                .beginTransaction();
        if (!fragments.get(currentTab).isAdded()) transaction.add(R.id.tab_content, fragments.get(currentTab), "tab" + currentTab);
        transaction.commit();

        if (UserUtil.showMainGuide(getActivity())) {
            // Posting defers the popup until the button is attached to a window, because
            // showAtLocation needs the anchor's window token.
            rb_talk.post(new Runnable() {
                @Override
                public void run() {
                    showMainGuidePop();
                }
            });
        }

        return view;
    }

    /**
     * 打开launcher弹出引导框
     */
    public void showMainGuidePop() {
        MainGuidePop tview = new MainGuidePop(
                getActivity(), R.layout.main_guide_popup);
        // Lets the popup resize when the soft keyboard opens instead of being covered by it.
        tview.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // findViewById checks the view's own id first, so this returns rb_talk itself. The anchor
        // only supplies the window; the position comes from the gravity, centered at the bottom
        // with zero offsets.
        tview.showAtLocation((View) rb_talk.findViewById(R.id.rb_talk),
                Gravity.CENTER | Gravity.BOTTOM, 0, 0);
    }

    // 还原所有RadoioButton
    public void restoreRadioButton() {
        // Only the four tab buttons are reset to their normal icons. The center button has no
        // selected state, and onClick sets the pressed icon after this call.
        ImageButton rb_home = (ImageButton) view
                .findViewById(R.id.rb_home);
        ImageButton rb_notes = (ImageButton) view
                .findViewById(R.id.rb_notes);
        ImageButton rb_walk = (ImageButton) view
                .findViewById(R.id.rb_walk);
        ImageButton rb_task = (ImageButton) view
                .findViewById(R.id.rb_task);

        rb_home.setImageResource(R.drawable.shouye_nor_ico);
        rb_notes.setImageResource(R.drawable.jiyiji_normal_icon);
        rb_walk.setImageResource(R.drawable.dianyidian_normal_icon);
        rb_task.setImageResource(R.drawable.shouye_tongxunlu_nor_icon);
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        ImageButton rb_home = (ImageButton) view
                .findViewById(R.id.rb_home);
        ImageButton rb_notes = (ImageButton) view
                .findViewById(R.id.rb_notes);
        ImageButton button = (ImageButton) view
                .findViewById(R.id.rb_talk);
        ImageButton rb_walk = (ImageButton) view
                .findViewById(R.id.rb_walk);
        ImageButton rb_task = (ImageButton) view
                .findViewById(R.id.rb_task);
        // Each tab case keeps the same order: reset icons, pause the current tab, resume it if
        // already added or else queue an add, show or hide through showTab, commit the add, then
        // set the pressed icon. Hiding a fragment does not change its lifecycle, so onPause and
        // onResume are called by hand to tell tabs when they leave or return to view. Clicking the
        // tab that is already current pauses that fragment and then resumes the same one.
        switch (v.getId()) {

            case R.id.rb_home:
                restoreRadioButton();
                Fragment fragment = fragments.get(0);
                FragmentTransaction ft = obtainFragmentTransaction(0);
                getCurrentFragment().onPause(); // 暂停当前tab
                if (fragment.isAdded()) {
                    fragment.onResume(); // 启动目标tab的onResume()
                } else {
                    ft.add(R.id.tab_content, fragment, "tab0");
                }
                showTab(0); // 显示目标tab
                ft.commit();
                rb_home.setImageResource(R.drawable.shouye_press_icon);
                break;

            case R.id.rb_notes:
                restoreRadioButton();
                fragment = fragments.get(1);
                ft = obtainFragmentTransaction(1);
                getCurrentFragment().onPause(); // 暂停当前tab
                if (fragment.isAdded()) {
                    fragment.onResume(); // 启动目标tab的onResume()
                } else {
                    ft.add(R.id.tab_content, fragment, "tab1");
                }
                showTab(1); // 显示目标tab
                ft.commit();
                rb_notes.setImageResource(R.drawable.jiyiji_press_icon);
                break;

            // Leaves currentTab and the icons untouched and only opens the bird dialog.
            case R.id.rb_talk:
                showNiaoPop();
                break;

            case R.id.rb_walk:
                restoreRadioButton();
                fragment = fragments.get(2);
                ft = obtainFragmentTransaction(2);
                getCurrentFragment().onPause(); // 暂停当前tab
                if (fragment.isAdded()) {
                    fragment.onResume(); // 启动目标tab的onResume()
                } else {
                    ft.add(R.id.tab_content, fragment, "tab2");
                }
                showTab(2); // 显示目标tab
                ft.commit();
                rb_walk.setImageResource(R.drawable.dianyidian_press_icon);

                break;

            case R.id.rb_task:
                restoreRadioButton();
                fragment = fragments.get(3);
                ft = obtainFragmentTransaction(3);
                getCurrentFragment().onPause(); // 暂停当前tab
                if (fragment.isAdded()) {
                    fragment.onResume(); // 启动目标tab的onResume()
                } else {
                    ft.add(R.id.tab_content, fragment, "tab3");
                }
                showTab(3); // 显示目标tab
                ft.commit();
                rb_task.setImageResource(R.drawable.shouye_tongxunlu_press_icon);
                break;
        }
    }

    /**
     * Every call begins a new transaction on the fragment manager, so each result must be
     * committed separately.
     */
    private FragmentTransaction obtainFragmentTransaction(int index) {
        return getFragmentManager().beginTransaction();
    }

    public Fragment getCurrentFragment() {
        return fragments.get(currentTab);
    }

    /**
     * Commits one transaction per fragment. For index 2 with four fragments, it hides 0, hides 1,
     * shows 2 and hides 3 in four commits, then sets currentTab to 2. The next onClick therefore
     * pauses fragment 2.
     */
    private void showTab(int index) {
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            FragmentTransaction ft = obtainFragmentTransaction(index);

            if (index == i) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
            ft.commit();
        }
        currentTab = index;
    }

    /**
     * The NiaoDiolog constructor builds and shows the dialog itself, so no reference needs to be
     * kept here.
     */
    public void showNiaoPop() {
        new NiaoDiolog(getActivity());
    }

    /**
     * A PopupWindow form of the bird menu. It inflates the given layout and wires the ids niantr,
     * nianzj, rb_talk and iv_why to the same actions as NiaoDiolog.
     */
    public class NiaoPop extends PopupWindow {
        public View defaultView;
        private ImageView niantr, nianzj;
        private ImageButton niao;
        private ImageView why;

        private int resId;
        private LayoutInflater inflater;
        private Activity context;

        NiaoPop(Activity context, int resId) {
            super(context);
            this.context = context;
            this.resId = resId;

            initPopupWindow(context);
        }

        private void initPopupWindow(Activity context) {

            inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root ignores the layout root's own size params. Width and
            // height are set on the window below instead.
            defaultView = inflater.inflate(resId, null);

            setContentView(defaultView);

            niantr = (ImageView) defaultView.findViewById(R.id.niantr);
            nianzj = (ImageView) defaultView.findViewById(R.id.nianzj);
            niao = (ImageButton) defaultView.findViewById(R.id.rb_talk);
            why = (ImageView) defaultView.findViewById(R.id.iv_why);

            niantr.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity and startActivity resolve to the enclosing MainFragment, because
                    // this is a non-static inner class.
                    Intent intent = new Intent(getActivity(), AddressListActvity.class);
                    startActivity(intent);

                    dismiss();
                }
            });

            nianzj.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            NianNianActivity.class);
                    Bundle bund = new Bundle();
                    // NianNianActivity receives a newly constructed FriendVO under "send" and 5
                    // under "state". Every path into it in this class passes these same extras.
                    bund.putSerializable("send", new FriendVO());
                    bund.putInt("state", 5);
                    intent.putExtras(bund);
                    startActivity(intent);
                    dismiss();
                }
            });

            niao.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            why.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // 设置全屏
            this.setWidth(LayoutParams.MATCH_PARENT);
            // 设置高
            this.setHeight(LayoutParams.WRAP_CONTENT);

            // A translucent black background. A non-null background is also what lets
            // setOutsideTouchable dismiss the popup on older Android versions.
            this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
            // Not focusable, so the popup does not take key events and the back key goes to the
            // activity rather than closing it.
            this.setFocusable(false);
            this.setOutsideTouchable(true);

            // Applies the size and flag changes above; if the popup is not yet showing, they take
            // effect when it is shown.
            this.update();
        }
    }

    /**
     * A bottom-anchored AlertDialog holding the bird menu. The constructor inflates, wires and
     * shows it at once. Every action that starts an activity, and both close buttons, end in
     * dismiss.
     */
    public class NiaoDiolog {
        private ImageView niantr, nianzj;
        private ImageButton niao;
        private ImageView why;

        private Context con;
        private AlertDialog dialog = null;

        public NiaoDiolog(Context con) {
            this.con = con;
            layoutInt();
        }

        /**
         * 取消
         */
        public void dismiss() {
            // The null check and the reset make dismiss idempotent, so a second tap before the
            // window closes does nothing.
            if (dialog != null) {
                dialog.dismiss();
                dialog.cancel();
                dialog = null;
            }
        }

        public void layoutInt() {
            // The layout is inflated from the fragment's activity. con is used only to build the
            // dialog and to get the screen width.
            View defaultView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_niao, null);

            niantr = (ImageView) defaultView.findViewById(R.id.niantr);
            nianzj = (ImageView) defaultView.findViewById(R.id.nianzj);
            niao = (ImageButton) defaultView.findViewById(R.id.rb_talk);
            why = (ImageView) defaultView.findViewById(R.id.iv_why);


            niantr.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddressListActvity.class);
                    startActivity(intent);

                    dismiss();
                }
            });

            nianzj.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            NianNianActivity.class);
                    Bundle bund = new Bundle();
                    bund.putSerializable("send", new FriendVO());
                    bund.putInt("state", 5);
                    intent.putExtras(bund);
                    startActivity(intent);
                    dismiss();
                }
            });

            niao.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            why.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // With a null context, no dialog is created and the inflated view and its listeners
            // are never shown.
            if (con != null) {
                dialog = new AlertDialog.Builder(con).create();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // Set before show so that the entry animation uses this style.
                dialog.getWindow().setWindowAnimations(
                        R.style.timepopwindow_anim_style);

                // Size and content are set after show because AlertDialog installs its own layout
                // when first shown, which would replace a content view set earlier.
                dialog.show();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // The width comes from Tools.getScreenWidth, the height wraps the content, and
                // bottom gravity pins the panel to the lower edge.
                params.width = Tools.getScreenWidth(con);
                params.height = LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.BOTTOM;
                window.setAttributes(params);

                dialog.getWindow().setContentView(defaultView);

            }

        }

    }

    /**
     * 打开launcher弹出引导框
     */
    public class MainGuidePop extends PopupWindow {
        public View defaultView;
        private int resId;
        private LayoutInflater inflater;
        private Activity context;

        private ImageView nian;
        private ImageView xuanze;
        private LinearLayout ll_bottom;
        private ImageView guide;
        private RelativeLayout rl_guide1;
        private FrameLayout fl_guide2;
        private ImageView xuanyige;

        /**
         * A two-step launch guide. Tapping nian or guide hides rl_guide1 and shows fl_guide2;
         * tapping xuanze, ll_bottom or xuanyige calls to(). It uses the same background, focus and
         * outside-touch settings as NiaoPop.
         */
        MainGuidePop(Activity context, int resId) {
            super(context);
            this.context = context;
            this.resId = resId;
            initPopupWindow(context);
        }

        private void initPopupWindow(Activity context) {
            inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);
            defaultView = inflater.inflate(resId, null);
            setContentView(defaultView);
            nian = (ImageView) defaultView.findViewById(R.id.nian);
            guide = (ImageView) defaultView.findViewById(R.id.guide);
            xuanyige = (ImageView) defaultView.findViewById(R.id.xuanyige);
            xuanze = (ImageView) defaultView.findViewById(R.id.xuanze);
            rl_guide1 = (RelativeLayout) defaultView.findViewById(R.id.rl_guide1);
            fl_guide2 = (FrameLayout) defaultView.findViewById(R.id.fl_guide2);
            ll_bottom = (LinearLayout) defaultView.findViewById(R.id.ll_bottom);
            //小鸟图片
            nian.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_guide1.setVisibility(View.GONE);
                    fl_guide2.setVisibility(View.VISIBLE);
                }
            });

            //第一个view
            guide.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_guide1.setVisibility(View.GONE);
                    fl_guide2.setVisibility(View.VISIBLE);
                }
            });

            //挑选TA
            xuanze.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    to();
                }
            });

            ll_bottom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    to();
                }
            });

            xuanyige.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    to();
                }
            });


            // 设置全屏
            this.setWidth(LayoutParams.MATCH_PARENT);
            // 设置高
            this.setHeight(LayoutParams.WRAP_CONTENT);

            this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
            this.setFocusable(false);
            this.setOutsideTouchable(true);

            this.update();
        }

        /**
         * Starts NianNianActivity with the same extras as the bird menu, then closes the guide.
         * startActivity runs before dismiss, so the guide stays up until the launch has been
         * requested.
         */
        private void to() {
            Intent intent = new Intent((getActivity()),
                    NianNianActivity.class);
            FriendVO send = new FriendVO();
            Bundle bund = new Bundle();
            bund.putSerializable("send", send);
            bund.putInt("state", 5);
            intent.putExtras(bund);
            startActivity(intent);
            dismiss();
        }
    }
}
