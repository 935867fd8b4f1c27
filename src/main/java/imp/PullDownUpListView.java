/*
 * Extends ListView with a header that appears when the list is dragged down from its top and a
 * footer that appears when it is dragged up at its bottom. Each starts hidden by a negative top
 * padding equal to its measured height. onScroll keeps currentStatus at head, foot or normal, and
 * onTouchEvent starts a drag only from head or foot. The pull methods turn finger distance into
 * padding and into pull, release or busy states. Lifting the finger in a release state calls the
 * listener, and the caller must then call onFinishRefresh or onFinishLoad to hide the view again.
 */
package imp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalveren.Secret.R;

public class PullDownUpListView extends ListView implements
        AbsListView.OnScrollListener {
    // 定义header和footer
    private LinearLayout headView;
    /**
     * Both views are added once in initView, and only their padding changes afterwards; that
     * padding is how they are shown and hidden.
     */
    private LinearLayout footView;
    // 箭头的imageView
    private ImageView arrowImageView;
    private ImageView footArrowImageView;
    // 进度条
    private ProgressBar progressBar;
    private ProgressBar footProgressBar;
    // 提示文本
    private TextView tipsTextview;
    private TextView footTipsTextview;
    private TextView lastUpdatedTextView;
    // RotateAnimation自定义的Animation
    private RotateAnimation animation;
    private RotateAnimation reverseAnimation;

    // 是否已开始记录本次拖动
    private boolean isRecored;
    // headView和footView的高度
    private int headContentHeight;
    /**
     * Measured once in initView. The hidden padding and the pull threshold both use these heights,
     * so at RATIO 3 a 60 px header needs a 180 px drag before release is offered.
     */
    private int footContentHeight;
    // 手指按下的y值
    private int startY;
    /**
     * Starts as STATUS_HEAD so a pull-down works before the first onScroll call; afterwards only
     * onScroll changes it.
     */
    private int currentStatus = PullDownUpListView.STATUS_HEAD;
    // 第一条
    public static final int STATUS_HEAD = 1;
    // 最后一条
    public static final int STATUS_FOOT = 2;
    /**
     * The STATUS_* values describe the scroll position and are kept apart from the drag states
     * below.
     */
    public static final int STATUS_NORMAL = 0;
    /**
     * One field serves both header and footer. While it is REFRESHING or LOADING no new drag
     * starts, so a refresh and a load never run together; initView starts it at REFRESH_DONE.
     */
    private int state;// 当前的状态
    /**
     * Set on entering a release state so that falling back to the pull state plays
     * reverseAnimation. It is consumed there and cleared on ACTION_UP.
     */
    private boolean isBack;

    /**
     * May stay null; setAcitionUp checks it before calling.
     */
    private OnRefreshOrLoadListener listener;

    // 分别对应下拉头的四个状态
    private static final int PULL_To_REFRESH = 3;
    private static final int RELEASE_To_REFRESH = 4;
    private static final int REFRESHING = 5;
    private static final int REFRESH_DONE = 6;

    // 分别对应上拉脚的状态
    private static final int PULL_TO_LOAD = 7;
    private static final int RELEASE_TO_LOAD = 8;
    private static final int LOADING = 9;
    private static final int LOAD_DONE = 10;

    // 是否允许下拉刷新
    private boolean pullDownToRefresh;
    // 是否允许上拉加载
    private boolean pullUpToLoad;

    // 拉力比，增加拉力感
    private static final int RATIO = 3;

    public PullDownUpListView(Context context) {
        super(context);
        // 初始化头和脚
        initView(context);
    }

    public PullDownUpListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 初始化头和脚
        initView(context);
    }

    /**
     * 监听回调的方法
     *
     * @param listener 回调接口
     */
    public void setOnRefreshOrLoadListener(OnRefreshOrLoadListener listener) {
        this.listener = listener;
    }

    /**
     * 设置允许下拉刷新
     *
     * @param pullDownToRefresh 是否允许
     */
    public void setPullDownToRefreshEnable(boolean pullDownToRefresh) {
        // Read on each ACTION_MOVE, so switching it off during a drag stops the header from
        // following the finger for the rest of that drag.
        this.pullDownToRefresh = pullDownToRefresh;
    }

    /**
     * 设置允许上拉加载
     *
     * @param pullUpToLoad 是否允许
     */
    public void setPullUpToLoadEnable(boolean pullUpToLoad) {
        this.pullUpToLoad = pullUpToLoad;
    }

    /**
     * 当UI执行刷新完成后调用
     */
    public void onFinishRefresh() {
        // Forces REFRESH_DONE whatever the current state, which hides the header and resets the
        // arrow. Until this is called after onRefresh, state stays REFRESHING and neither a
        // pull-down nor a pull-up can start.
        state = REFRESH_DONE;
        // 改变界面状态
        changeHeaderViewByState();
    }

    /**
     * 当UI执行加载完成后调用
     */
    public void onFinishLoad() {
        // Footer counterpart. Without this call, state stays LOADING and blocks every new drag.
        state = LOAD_DONE;
        // 改变界面状态
        changeFootViewByState();
    }

    // 初始化头和脚
    private void initView(Context context) {
        // 加载头的布局
        headView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.listview_head, null);
        // The arrow, progress bar and text views are looked up once here and reused by
        // changeHeaderViewByState.
        arrowImageView = (ImageView) headView
                .findViewById(R.id.head_arrowImageView);
        // 设置箭头的最小宽和高
        arrowImageView.setMinimumWidth(70);
        arrowImageView.setMinimumHeight(50);
        progressBar = (ProgressBar) headView
                .findViewById(R.id.head_progressBar);
        tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) headView
                .findViewById(R.id.head_lastUpdatedTextView);

        // 计算头的实际宽和高
        measureView(headView);
        // 获取测量后的头的高度
        headContentHeight = headView.getMeasuredHeight();
        // 用负的上边距把头隐藏起来
        headView.setPadding(0, -1 * headContentHeight, 0, 0);

        // A top padding of minus the full height hides the header without removing it, and the
        // drag code later raises it toward zero. The header is added with isSelectable false, so
        // it never acts as a selectable row.
        headView.invalidate();

        // 将headView添加为列表头部
        addHeaderView(headView, null, false);

        // 加载底部布局，原理和上面一样
        footView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.listview_foot, null);
        footArrowImageView = (ImageView) footView
                .findViewById(R.id.foot_arrowImageView);
        footArrowImageView.setMinimumWidth(70);
        footArrowImageView.setMinimumHeight(50);
        footProgressBar = (ProgressBar) footView
                .findViewById(R.id.foot_progressBar);
        footTipsTextview = (TextView) footView
                .findViewById(R.id.foot_tipsTextView);

        // 测量footView控件的高和宽
        measureView(footView);
        footContentHeight = footView.getMeasuredHeight();
        // 用负的上边距把脚隐藏起来
        footView.setPadding(0, -1 * footContentHeight, 0, 0);

        // Hidden the same way as the header, with a negative top padding of its measured height.
        footView.invalidate();

        // 将footView添加为列表底部
        addFooterView(footView);

        // 设置动画效果

        animation = new RotateAnimation(0, -180f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        // The forward turn goes from 0 to -180 degrees about the arrow's centre in 250 ms.
        // fillAfter keeps the arrow turned after it ends, until clearAnimation is called.
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(250);
        animation.setFillAfter(true);

        reverseAnimation = new RotateAnimation(-180f, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        // The reverse turn goes from -180 back to 0 in 200 ms and is played when a drag falls back
        // from release to pull.
        reverseAnimation.setInterpolator(new LinearInterpolator());
        reverseAnimation.setDuration(200);
        reverseAnimation.setFillAfter(true);

        // Registers itself so that onScroll updates currentStatus. Setting another
        // OnScrollListener on this list replaces it, and the status then stops changing.
        setOnScrollListener(this);
        state = REFRESH_DONE;

        // Both gestures are on by default; the setters can turn either off.
        pullDownToRefresh = true;
        pullUpToLoad = true;
    }

    /**
     * 测量控件的宽和高
     *
     * @param child 要测量的控件
     */
    private void measureView(View child) {
        // Gives the view a measure pass outside any layout, so getMeasuredHeight can be read at
        // once. A view inflated without a parent has no layout params, so MATCH_PARENT width and
        // WRAP_CONTENT height are assumed.
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A fixed positive height is measured exactly. MATCH_PARENT and WRAP_CONTENT are negative
        // values, so they fall to UNSPECIFIED and the view reports the height its content needs.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Watches the gesture but always passes it on to ListView at the end, so normal scrolling goes
     * on during a pull.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press records its start only at the head, or at the foot when no drag is
                // recorded; elsewhere startY keeps its old value.
                if (currentStatus == PullDownUpListView.STATUS_HEAD
                        || (currentStatus == PullDownUpListView.STATUS_FOOT && isRecored == false)) {
                    startY = (int) event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                setAcitionUp();
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is positive when the finger has moved down since startY and negative when it
                // has moved up.
                int tempY = (int) event.getY();
                int dy = tempY - startY;
                // A pull starts only if none is recorded and no refresh or load is running. Either
                // done state qualifies, so a pull-up is possible right after a refresh finishes,
                // and a pull-down right after a load finishes.
                if (isRecored == false && (state == REFRESH_DONE || state == LOAD_DONE)) {
                    if (pullDownToRefresh && dy > 0
                            && currentStatus == PullDownUpListView.STATUS_HEAD) {
                        isRecored = true;
                        // startY moves to where the pull begins, so distance counts from there
                        // rather than from the press. For example, a press at 100 and a first
                        // qualifying move at 112 start the pull at distance 0.
                        startY = tempY;
                        state = PULL_To_REFRESH;
                        changeHeaderViewByState();
                    } else if (pullUpToLoad && dy < 0
                            && currentStatus == PullDownUpListView.STATUS_FOOT) {
                        isRecored = true;
                        startY = tempY;
                        state = PULL_TO_LOAD;
                        changeFootViewByState();
                    }
                }

                if (dy != 0 && isRecored) {
                    // Recomputed because startY may just have changed above.
                    dy = tempY - startY;
                    if (pullDownToRefresh
                            && currentStatus == PullDownUpListView.STATUS_HEAD) {
                        pullDownToRefresh(dy);
                    } else if (pullUpToLoad
                            && currentStatus == PullDownUpListView.STATUS_FOOT) {
                        pullUpToLoading(dy);
                    }
                }
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Runs on ACTION_UP. A pull that never reached release just hides again, while a release state
     * becomes REFRESHING or LOADING and the listener is told; during REFRESHING or LOADING nothing
     * changes.
     */
    private void setAcitionUp() {
        if (state != REFRESHING && state != LOADING) {
            switch (state) {
                case PULL_To_REFRESH:
                    state = REFRESH_DONE;
                    changeHeaderViewByState();
                    break;
                case RELEASE_To_REFRESH:
                    state = REFRESHING;
                    changeHeaderViewByState();
                    if (listener != null) {
                        listener
                                .onRefresh();
                    }
                    break;
                case PULL_TO_LOAD:
                    state = LOAD_DONE;
                    changeFootViewByState();
                    break;
                case RELEASE_TO_LOAD:
                    state = LOADING;
                    changeFootViewByState();
                    if (listener != null) {
                        listener.onLoad();
                    }
                    break;
                default:
                    break;
            }
        }
        // Cleared in every case, so the next gesture has to start a new pull.
        isRecored = false;
        isBack = false;
    }

    /**
     * Footer counterpart of pullDownToRefresh. dy is negative while pulling up, so the distance is
     * -dy / RATIO, with integer division toward zero (dy = -100 gives 33).
     */
    private void pullUpToLoading(int dy) {
        if (isRecored == false) {
            return;
        }

        if (state == LOADING) {
            return;
        }

        // From release, a finger moving back under the threshold returns to pull. One that moves
        // back below startY (dy > 0) ends the pull at LOAD_DONE.
        if (state == RELEASE_TO_LOAD) {
            // Keeps the last row, which is the footer, in view while it grows.
            setSelection(getCount() - 1);

            if (-dy / RATIO < footContentHeight && dy < 0) {
                state = PULL_TO_LOAD;
                changeFootViewByState();
            } else if (dy > 0) {
                state = LOAD_DONE;
                changeFootViewByState();
            }

        }

        if (state == PULL_TO_LOAD) {
            setSelection(getCount() - 1);

            // With footContentHeight 60, a drag to dy = -180 gives 60 and reaches release. isBack
            // is set so that a later return plays the reverse turn.
            if (-dy / RATIO >= footContentHeight) {
                state = RELEASE_TO_LOAD;
                isBack = true;
                changeFootViewByState();
            } else if (dy > 0) {
                state = LOAD_DONE;
                changeFootViewByState();
            }
        }

        if (state == PULL_TO_LOAD || state == RELEASE_TO_LOAD) {
            // Top padding goes to 0 and the bottom padding follows the pull. At dy = -90 and
            // height 60, the bottom padding is -60 - (-30) = -30.
            footView.setPadding(0, 0, 0, -1 * footContentHeight - dy / RATIO);
        }
    }

    private void pullDownToRefresh(int dy) {
        if (state == REFRESHING || isRecored == false) {
            return;
        }

        // In release, a drag back under the threshold with dy still positive returns to pull, and
        // a change to pull is then checked again by the next block in the same call. Above startY
        // (dy < 0) the header hides with REFRESH_DONE while the drag stays recorded, so nothing
        // more happens until the finger lifts.
        if (state == RELEASE_To_REFRESH) {
            setSelection(0);

            if (dy / RATIO < headContentHeight && dy > 0) {
                state = PULL_To_REFRESH;
                changeHeaderViewByState();
            } else if (dy < 0) {
                state = REFRESH_DONE;
                changeHeaderViewByState();
            }

        }

        if (state == PULL_To_REFRESH) {
            setSelection(0);

            // The threshold is the header's own height: with headContentHeight 60, a dy of 180
            // gives 60 and switches to release.
            if (dy / RATIO >= headContentHeight) {
                state = RELEASE_To_REFRESH;
                isBack = true;
                changeHeaderViewByState();
            } else if (dy < 0) {
                state = REFRESH_DONE;
                changeHeaderViewByState();
            }
        }

        if (state == PULL_To_REFRESH || state == RELEASE_To_REFRESH) {
            // Top padding rises from minus the height toward 0 and beyond. At height 60, dy = 90
            // gives -60 + 30 = -30, and dy = 270 gives +30, leaving space above the header's
            // content.
            headView.setPadding(0, -1 * headContentHeight + dy / RATIO, 0, 0);
        }
    }

    /**
     * The REFRESHING and REFRESH_DONE cases also set the padding, because the drag code changes it
     * only in the pull and release states.
     */
    private void changeHeaderViewByState() {
        switch (state) {
            case RELEASE_To_REFRESH:
                arrowImageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tipsTextview.setVisibility(View.VISIBLE);
                lastUpdatedTextView.setVisibility(View.VISIBLE);

                // clearAnimation comes first so the turn restarts from its beginning each time
                // this state is entered.
                arrowImageView.clearAnimation();
                arrowImageView.startAnimation(animation);

                tipsTextview.setText("松开刷新");

                break;
            case PULL_To_REFRESH:
                progressBar.setVisibility(View.GONE);
                tipsTextview.setVisibility(View.VISIBLE);
                lastUpdatedTextView.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.VISIBLE);
                // 是由RELEASE_To_REFRESH状态转变来的
                if (isBack) {
                    isBack = false;
                    arrowImageView.clearAnimation();
                    arrowImageView.startAnimation(reverseAnimation);

                    tipsTextview.setText("下拉刷新");
                } else {
                    tipsTextview.setText("下拉刷新");
                }
                break;

            case REFRESHING:

                // Padding 0 shows the header at exactly its natural height while the refresh runs,
                // whatever distance the finger reached.
                headView.setPadding(0, 0, 0, 0);

                progressBar.setVisibility(View.VISIBLE);
                arrowImageView.clearAnimation();
                arrowImageView.setVisibility(View.GONE);
                tipsTextview.setText("正在刷新...");
                lastUpdatedTextView.setVisibility(View.VISIBLE);
                break;
            case REFRESH_DONE:
                // Restores the hidden padding and reapplies the arrow drawable after clearing any
                // turn.
                headView.setPadding(0, -1 * headContentHeight, 0, 0);

                progressBar.setVisibility(View.GONE);
                arrowImageView.clearAnimation();
                arrowImageView.setImageResource(R.drawable.ssdk_oks_ptr_ptr);
                tipsTextview.setText("下拉刷新");
                lastUpdatedTextView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * LOADING clears the bottom padding left by the drag, and LOAD_DONE puts the top padding back
     * to minus the height.
     */
    private void changeFootViewByState() {
        switch (state) {
            case RELEASE_TO_LOAD:
                footArrowImageView.setVisibility(View.VISIBLE);
                footProgressBar.setVisibility(View.GONE);
                footTipsTextview.setVisibility(View.VISIBLE);
                footArrowImageView.clearAnimation();
                footArrowImageView.startAnimation(animation);

                footTipsTextview.setText("松开加载");
                break;
            case PULL_TO_LOAD:
                footProgressBar.setVisibility(View.GONE);
                footTipsTextview.setVisibility(View.VISIBLE);
                footArrowImageView.clearAnimation();
                footArrowImageView.setVisibility(View.VISIBLE);
                // 是由RELEASE_TO_LOAD状态转变来的
                if (isBack) {
                    isBack = false;
                    footArrowImageView.clearAnimation();
                    footArrowImageView.startAnimation(reverseAnimation);

                    footTipsTextview.setText("上拉加载");
                } else {
                    footTipsTextview.setText("上拉加载");
                }
                break;

            case LOADING:

                footView.setPadding(0, 0, 0, 0);

                footProgressBar.setVisibility(View.VISIBLE);
                footArrowImageView.clearAnimation();
                footArrowImageView.setVisibility(View.GONE);
                footTipsTextview.setText("正在加载...");
                break;
            case LOAD_DONE:
                footView.setPadding(0, -1 * footContentHeight, 0, 0);

                footProgressBar.setVisibility(View.GONE);
                footArrowImageView.clearAnimation();
                footArrowImageView.setImageResource(R.drawable.ssdk_oks_ptr_ptr);
                footTipsTextview.setText("上拉加载");
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The header check comes first, so a list whose items all fit on screen counts as
        // STATUS_HEAD and can be pulled down. Header and footer views are included in these counts.
        if (firstVisibleItem == 0) {
            currentStatus = PullDownUpListView.STATUS_HEAD;
        } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
            // Reached when the last row is on screen; for example, first visible 7 with 5 visible
            // rows out of 12 gives 12.
            currentStatus = PullDownUpListView.STATUS_FOOT;
        } else {
            currentStatus = PullDownUpListView.STATUS_NORMAL;
        }
    }

    /**
     * 刷新加载回调接口
     */
    public interface OnRefreshOrLoadListener {
        /**
         * onLoad follows a released pull-up and onRefresh a released pull-down. Each is called
         * once per release, on the thread that delivers touch events.
         */
        public void onLoad();

        public void onRefresh();
    }
}
