/*
 * List adapter that renders coupon rows from a list owned by the caller. Callers set a display
 * type, a selected coupon ID, an enabled flag and whether row 0 shows a top view. getView reads
 * these settings each time a row is bound, so a change appears only on rows bound afterwards. Rows
 * reuse a ViewHolder kept in the view's tag. For the normal display, getColorString highlights the
 * day count in the days line.
 */
package com.tordezo.coolchat.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.entity.Coupon;
import com.tordezo.coolchat.utils.TimeDateUtil;

import java.util.List;

public class CouponAdapter extends BaseAdapter {

    public static class ViewHolder {
        public View topView;
        public TextView price;
        public TextView title;
        public TextView description;
        public TextView expireDate;
        public View infoRegion;
        public TextView days;
    }

    /**
     * When true, the row at position 0 shows its top view; every other row hides it.
     */
    private boolean ifFirstTopViewShow = false;
    /**
     * Applied to each row and to its info region; false makes the whole list appear disabled.
     */
    private boolean wholeListEnable = true;

    private List<Coupon> data;
    private Context mContext;
    /**
     * The info region of the row whose coupon ID equals this value is marked selected. With the
     * default of 0, a coupon whose ID is 0 is marked.
     */
    private long mSelectId;
    /**
     * Types 2 and 3 put a fixed status text in the days field. Any other value, including the
     * default 1, applies the normal colors and the day countdown.
     */
    private int type = 1;

    public CouponAdapter(Context context, List<Coupon> data) {

        this.mContext = context;
        this.data = data;
    }

    public void setWholeListEnable(boolean bWholeListEnable) {
        wholeListEnable = bWholeListEnable;
    }

    public void setSelectId(long selectId) {
        mSelectId = selectId;
    }

    public void setIsFirstTopViewShow(boolean showFlag) {
        ifFirstTopViewShow = showFlag;
    }


    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Coupon getItem(int position) {
        // Returns null for a null list or a position outside 0..size-1. getItemId turns that into
        // ID 0, and getView then leaves the row's text views unchanged.
        return data == null || position < 0 | position >= data.size() ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        Coupon promoTicket = getItem(position);
        return promoTicket == null ? 0 : promoTicket.getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row inflates the layout and caches its child views in a ViewHolder on the tag. A
        // recycled row gets them back from the tag, which skips the lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.list_item_promo_ticket, null);

            viewHolder.topView = convertView.findViewById(R.id.layout_inner_top_view);
            viewHolder.price = (TextView) convertView.findViewById(R.id.price);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.description = (TextView) convertView.findViewById(R.id.desc);
            viewHolder.expireDate = (TextView) convertView.findViewById(R.id.due_date);
            viewHolder.infoRegion = convertView.findViewById(R.id.info_region);
            viewHolder.days = (TextView) convertView.findViewById(R.id.due_days);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.topView.setVisibility((ifFirstTopViewShow && position == 0) ? View.VISIBLE : View.GONE);
        convertView.setEnabled(wholeListEnable);
        final Coupon promoTicket = getItem(position);
        if (promoTicket != null) {
            // Concatenating with an empty string turns the price into text, whatever its numeric
            // type.
            viewHolder.price.setText("" + promoTicket.getPrice());
            viewHolder.description.setText(promoTicket.getDesctrption());
            viewHolder.title.setText(promoTicket.getTitle());
            // TimeDateUtil formats the end time, and the result is inserted into the
            // promo_outdate_string format resource.
            viewHolder.expireDate.setText(mContext.getString(R.string.promo_outdate_string, TimeDateUtil.toDateString(promoTicket.getEndTime())));
            viewHolder.infoRegion.setEnabled(wholeListEnable);
            if (type == 2) {
                viewHolder.days.setText(mContext.getString(R.string.promo_had_used));
            } else if (type == 3) {
                viewHolder.days.setText(mContext.getString(R.string.promo_date_out));
            } else {
                viewHolder.price.setTextColor(mContext.getResources().getColor(R.color.couponEnableColor));
                viewHolder.title.setTextColor(mContext.getResources().getColor(R.color.couponNormalColor));
                viewHolder.description.setTextColor(mContext.getResources().getColor(R.color.couponNormalColor));
                viewHolder.expireDate.setTextColor(mContext.getResources().getColor(R.color.couponNormalColor));
                viewHolder.days.setTextColor(mContext.getResources().getColor(R.color.couponNormalColor));
                // Days until available takes priority over days until expiry. When both are 0 or
                // less, the days text is emptied, since the row view may be a recycled one.
                if (promoTicket.getToAvailabelDays() > 0) {
                    // The formatted sentence contains the day count, and getColorString colors
                    // that number. For example, a count of 3 colors the digit "3" with
                    // couponEnableColor.
                    SpannableString colorString = getColorString(mContext.getString(R.string.promo_have_much_days_start_available, promoTicket.getToAvailabelDays()), String.valueOf(promoTicket.getToAvailabelDays()), mContext.getResources().getColor(R.color.couponEnableColor));
                    viewHolder.days.setText(colorString);
                } else if (promoTicket.getToExpirderDays() > 0) {
                    SpannableString colorString = getColorString(mContext.getString(R.string.promo_have_much_days_date_out, promoTicket.getToExpirderDays()), String.valueOf(promoTicket.getToExpirderDays()), mContext.getResources().getColor(R.color.couponEnableColor));
                    viewHolder.days.setText(colorString);
                } else {
                    viewHolder.days.setText("");
                }
            }
            // Selection is recomputed on each bind, so a recycled row does not keep another
            // coupon's selected state.
            viewHolder.infoRegion.setSelected(promoTicket.getId() == mSelectId);
        }

        return convertView;
    }

    /**
     * Colors the first occurrence of flag inside baseString. For "Available in 3 days" with flag
     * "3", startIndex is 13 and endIndex is 14, so only the digit is colored. flag must occur in
     * baseString; otherwise indexOf gives -1 and setSpan throws. SPAN_EXCLUSIVE_INCLUSIVE gives
     * the color to text inserted at the span's end but not to text inserted at its start.
     */
    private SpannableString getColorString(String baseString, String flag, int color) {
        int startIndex = baseString.indexOf(flag);
        int endIndex = startIndex + flag.length();
        SpannableString spannableString = new SpannableString(baseString);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        spannableString.setSpan(colorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    /**
     * Read during getView, so rows already shown keep their old look until they are rebound.
     */
    public void setCouponsType(int type) {
        this.type = type;
    }
}
