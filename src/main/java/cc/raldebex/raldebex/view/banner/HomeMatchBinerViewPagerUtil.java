/*
 * Builds the pages of a banner pager that shows two matches side by side on each page. The
 * constructor sizes the pager area and the page-number row; then getCount gives the number of
 * pages and getView builds one page from the pair of list entries at twice the page index. Each
 * filled slot shows names, logos and a status badge. The time slot shows a score from the
 * application, the start time, or "VS", depending on the status. Tapping a slot opens
 * MatchDetailsActivity for that match, and a page with no second match hides the second slot.
 */
package cc.raldebex.raldebex.view.banner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.activity.MatchDetailsActivity;
import cc.raldebex.raldebex.base.BaseActivity;
import cc.raldebex.raldebex.model.MatchInfo;
import cc.raldebex.raldebex.model.MatchScore;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.util.TimeUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class HomeMatchBinerViewPagerUtil extends BinnerViewPagerUtil {
    /**
     * Shared list read by both getView and getCount; entries are taken in pairs, so page n uses
     * entries 2n and 2n+1.
     */
    List<MatchInfo> listMatch;

    public HomeMatchBinerViewPagerUtil(View rootView, List<MatchInfo> listMatch) {
        super(rootView);
        // Fixes the pager at 96dp tall with a 2dp top inset, and gives the page-number row 2dp
        // above and 5dp below.
        int height = DensityUtil.dip2px(mContext, 96.0f);
        int paddingTop = DensityUtil.dip2px(mContext, 2.0f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        rlPager.setLayoutParams(params);
        rlPager.setPadding(0, paddingTop, 0, 0);
        llPgaeNum.setPadding(0, paddingTop, 0, DensityUtil.dip2px(mContext, 5.0f));
        // Assigned after the super call; until then getCount's null check makes it report zero
        // pages.
        this.listMatch = listMatch;
    }

    @Override
    public View getView(int currentIndex) {
        // Inflated fresh for every page with no parent and no view reuse, so each call builds a
        // new hierarchy.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_fragment_home_match, null);
        TextView tvMatchName1 = view.findViewById(R.id.tvMatchName1);
        TextView tvMatchTime1 = view.findViewById(R.id.tvMatchTime1);
        TextView tvMatchStatus1 = view.findViewById(R.id.tvMatchStatus1);
        SimpleDraweeView ivHostTeam1 = view.findViewById(R.id.ivHostTeam1);
        TextView tvHostTeam1 = view.findViewById(R.id.tvHostTeam1);
        SimpleDraweeView ivVisitingTeam1 = view.findViewById(R.id.ivVisitingTeam1);
        TextView tvVisitingTeam1 = view.findViewById(R.id.tvVisitingTeam1);

        TextView tvMatchName2 = view.findViewById(R.id.tvMatchName2);
        TextView tvMatchTime2 = view.findViewById(R.id.tvMatchTime2);
        TextView tvMatchStatus2 = view.findViewById(R.id.tvMatchStatus2);
        SimpleDraweeView ivHostTeam2 = view.findViewById(R.id.ivHostTeam2);
        TextView tvHostTeam2 = view.findViewById(R.id.tvHostTeam2);
        SimpleDraweeView ivVisitingTeam2 = view.findViewById(R.id.ivVisitingTeam2);
        TextView tvVisitingTeam2 = view.findViewById(R.id.tvVisitingTeam2);

        View rlMatchInfo2 = view.findViewById(R.id.rlMatchInfo2);
        View rlMatchInfo1 = view.findViewById(R.id.rlMatchInfo1);

        // Requires currentIndex below getCount(), otherwise get throws; for example, with 7
        // matches page 3 reads entry 6.
        MatchInfo matchInfo1 = listMatch.get(currentIndex * 2);
        // Entry 2n+1 exists only when the size exceeds it; with 7 matches, page 3 asks for entry
        // 7, 7 > 7 is false, so the second slot is empty.
        MatchInfo matchInfo2 = listMatch.size() > currentIndex * 2 + 1 ? listMatch.get(currentIndex * 2 + 1) : null;

        tvMatchName1.setText(matchInfo1.name == null ? "" : matchInfo1.name);
        tvHostTeam1.setText(matchInfo1.home_team == null ? "" : matchInfo1.home_team);
        tvVisitingTeam1.setText(matchInfo1.visit_team == null ? "" : matchInfo1.visit_team);
        ivHostTeam1.setImageURI(matchInfo1.home_logo);
        ivVisitingTeam1.setImageURI(matchInfo1.visit_logo);
        tvMatchStatus1.setText(matchInfo1.status_ch);
        // Status 0 clears the badge's enabled and selected states and puts a score, or "VS" when
        // the application holds none, into the time view. Status 1 leaves the time view as the
        // layout sets it. Status 2 shows the start time as HH:mm at 10sp. Any other status changes
        // neither the badge state nor the time view.
        if (matchInfo1.status == 0) {
            tvMatchStatus1.setSelected(false);
            tvMatchStatus1.setEnabled(false);
            tvMatchTime1.setTextSize(14);
            // Casts the context, so the pager must be hosted by a BaseActivity or this throws
            // ClassCastException; the score is looked up by score_id in the application object.
            MatchScore matchScore = ((BaseActivity) mContext).mMainApplication.getMatchScore(matchInfo1.score_id);
            if (matchScore == null) {
                tvMatchTime1.setText("VS");
            } else {
                tvMatchTime1.setText(String.format("%s - %s", matchScore.home_score, matchScore.visit_score));
            }
        } else if (matchInfo1.status == 1) {
            tvMatchStatus1.setEnabled(true);
            tvMatchStatus1.setSelected(true);
        } else if (matchInfo1.status == 2) {
            tvMatchStatus1.setEnabled(true);
            tvMatchStatus1.setSelected(true);
            tvMatchTime1.setTextSize(10);
            // Appending "000" to the decimal text scales the value by 1000, e.g. 1500000000
            // becomes "1500000000000", before TimeUtil.getTime formats it.
            tvMatchTime1.setText(TimeUtil.getTime(matchInfo1.start_time + "000"));
        }

        // The listener reads the match back from the view's tag rather than from a local variable.
        rlMatchInfo1.setTag(matchInfo1);
        rlMatchInfo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatchInfo matchInfo = (MatchInfo) v.getTag();
                MatchDetailsActivity.startAction(mContext, matchInfo.zhibo_id, matchInfo);
            }
        });

        if (matchInfo2 != null) {
            tvMatchName2.setText(matchInfo2.name == null ? "" : matchInfo2.name);
            tvHostTeam2.setText(matchInfo2.home_team == null ? "" : matchInfo2.home_team);
            tvVisitingTeam2.setText(matchInfo2.visit_team == null ? "" : matchInfo2.visit_team);
            ivHostTeam2.setImageURI(matchInfo2.home_logo);
            ivVisitingTeam2.setImageURI(matchInfo2.visit_logo);
            tvMatchStatus2.setText(matchInfo2.status_ch);
            // Same status branches as the first slot, applied to the second slot's badge and time
            // view.
            if (matchInfo2.status == 0) {
                tvMatchStatus2.setSelected(false);
                tvMatchStatus2.setEnabled(false);
                tvMatchTime2.setTextSize(14);
                MatchScore matchScore = ((BaseActivity) mContext).mMainApplication.getMatchScore(matchInfo2.score_id);
                if (matchScore == null) {
                    tvMatchTime2.setText("VS");
                } else {
                    tvMatchTime2.setText(String.format("%s - %s", matchScore.home_score, matchScore.visit_score));
                }
            } else if (matchInfo2.status == 1) {
                tvMatchStatus2.setEnabled(true);
                tvMatchStatus2.setSelected(true);
            } else if (matchInfo2.status == 2) {
                tvMatchStatus2.setEnabled(true);
                tvMatchStatus2.setSelected(true);
                tvMatchTime2.setTextSize(10);
                tvMatchTime2.setText(TimeUtil.getTime(matchInfo2.start_time + "000"));
            }
            rlMatchInfo2.setTag(matchInfo2);
            rlMatchInfo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MatchInfo matchInfo = (MatchInfo) v.getTag();
                    MatchDetailsActivity.startAction(mContext, matchInfo.zhibo_id, matchInfo);
                }
            });
        } else {
            // INVISIBLE keeps the slot's layout space, so the first match sits where it would on a
            // full page.
            rlMatchInfo2.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public int getCount() {
        // Rounds up to whole pages: 7 matches give 7/2 + 7%2 = 3 + 1 = 4 pages, and an empty or
        // null list gives 0.
        return listMatch == null ? 0 : (listMatch.size() / 2 + listMatch.size() % 2);
    }
}
