/*
 * Feeds a list view with one row per Friend, sorted so the contacts most overdue for a call come
 * first, and pads it with empty add rows up to the count that getCount reports. Rows past the end
 * of mFriends get a null item and are drawn as an add placeholder. Real rows are drawn by
 * populateContact from a ContactInformation taken from a static cache keyed by friend id.
 * updateItems replaces the list and clears that cache, and each notifyDataSetChanged call re-sorts
 * mFriends before the views refresh, so edit-mode toggles re-sort too. Recycled rows get every
 * visibility set again on each pass, so a view can switch between placeholder and contact.
 */
package de.dorrodex.android.phonetracks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.codeslap.persistence.Persistence;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.helper.Helper;
import de.dorrodex.android.phonetracks.helper.PurchaseHelper;
import de.dorrodex.android.phonetracks.utils.BitmapHelper;
import de.dorrodex.android.phonetracks.utils.BitmapObserver;
import de.dorrodex.android.phonetracks.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class FriendsAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares it and it outlives them; entries are built lazily
     * per friend id and are only dropped when updateItems clears the whole map.
     */
    private static final Map<String, ContactInformation> mInfoCache = new HashMap<String, ContactInformation>();
    private final Context mContext;
    private final ArrayList<Friend> mFriends;
    private final LayoutInflater mInflater;
    private final Handler mUiHandler;
    /**
     * Placeholder photo, decoded on first need and then reused for every row that has no contact
     * picture.
     */
    private Bitmap mDefaultBitmap;

    /**
     * When true, contact rows are drawn in gray with a delete icon instead of their color state
     * and number.
     */
    private boolean mEditMode = false;

    public FriendsAdapter(final Context context) {
        mContext = context;
        mFriends = new ArrayList<Friend>();
        mInflater = LayoutInflater.from(context);
        mUiHandler = new Handler();
    }

    @Override
    public int getCount() {
        // With the purchase there is one row per stored Friend plus one extra, which getItem maps
        // to null and getView draws as the add row; 3 stored friends give 4 rows. Without it the
        // count is fixed at 5, so slots not filled by friends show as add rows. The count is read
        // from the database, not from mFriends, so it only matches when updateItems was given the
        // same friends.
        return PurchaseHelper.hasPurchasedAdditionalContacts(mContext) ? Persistence.getAdapter(mContext, "db").count(Friend.class) + 1 : 5;
    }

    @Override
    public Friend getItem(final int position) {
        // Positions beyond the loaded friends return null, which marks a placeholder row for
        // getView and hasContact.
        return position < mFriends.size() ? mFriends.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // Contact rows use the hash of their id, so an id stays with its friend across re-sorting;
        // placeholder rows fall back to their position.
        return position < mFriends.size() ? mFriends.get(position).getId().hashCode() : position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;

        // Holder pattern: the view lookups and typeface setup run once per inflated row and are
        // reused when the list recycles that view.
        if (convertView == null) {
            holder = new ViewHolder();

            final View v = mInflater.inflate(R.layout.contact_row, null);
            holder.photo = (RoundImageView) v.findViewById(R.id.photo);
            holder.number = (TextView) v.findViewById(R.id.number);
            holder.fullName = (TextView) v.findViewById(R.id.full_name);
            Helper.setupTypeface(mContext, true, holder.fullName, holder.number);
            holder.horizontalLine = (ImageView) v.findViewById(R.id.horizontal_line);
            holder.circle = (ImageView) v.findViewById(R.id.circle);
            holder.numberCircle = (ImageView) v.findViewById(R.id.number_circle);
            holder.numberCircleDays = (ImageView) v.findViewById(R.id.number_circle_days);
            holder.frameNumber = (FrameLayout) v.findViewById(R.id.frame_number);
            holder.framePhoto = (FrameLayout) v.findViewById(R.id.frame_photo);
            holder.delete = (ImageView) v.findViewById(R.id.delete);
            holder.add = (ImageView) v.findViewById(R.id.add);

            v.setTag(holder);
            convertView = v;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Friend friend = getItem(position);

        if (friend != null) {
            final ContactInformation info = getContactInfoFromCache(friend);

            populateContact(holder, info, friend);
        } else {
            // Placeholder row: clears both texts and hides the colored frame parts, keeping only
            // the number frame, without its background, to hold the add icon.
            holder.fullName.setText("");
            holder.number.setText("");
            holder.horizontalLine.setVisibility(View.GONE);
            holder.circle.setVisibility(View.GONE);
            holder.numberCircle.setVisibility(View.GONE);
            holder.numberCircleDays.setVisibility(View.GONE);
            holder.frameNumber.setVisibility(View.VISIBLE);
            holder.frameNumber.setBackgroundDrawable(null);
            holder.framePhoto.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.add.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Builds the ContactInformation for a friend at most once per cache lifetime; getView and the
     * sort comparator both go through here, so a sort fills the cache before rows are drawn.
     */
    private ContactInformation getContactInfoFromCache(final Friend friend) {
        if (!mInfoCache.containsKey(friend.getId())) {
            mInfoCache.put(friend.getId(), ContactInformation.createFromFriend(this.mContext, friend));
        }

        return mInfoCache.get(friend.getId());
    }

    private void populateContact(final ViewHolder holder, final ContactInformation info, final Friend friend) {
        if (info != null && holder != null) {
            String reminder = mContext.getString(R.string.no_reminder_set);

            final long nextReminderTimeStamp = friend.getNextReminder();

            // Integer.MAX_VALUE and non-positive timestamps both mean no reminder, which leaves
            // the no_reminder_set text in place.
            if (nextReminderTimeStamp != Integer.MAX_VALUE && nextReminderTimeStamp > 0L) {
                final DateTime dateTime = new DateTime(nextReminderTimeStamp);

                final String formattedDate = StringUtils.formatReminder(dateTime);

                reminder = mContext.getString(R.string.reminder_at, formattedDate);
            }

            SpannableString text = new SpannableString(info.mName + "\n" + reminder);

            TextAppearanceSpan nameStyle = new TextAppearanceSpan(mContext, R.style.FullName);
            TextAppearanceSpan reminderStyle = new TextAppearanceSpan(mContext, R.style.Reminder);

            // The name span covers the name plus the newline and the reminder span covers the
            // rest; for the name Ann the spans run from 0 to 4 and from 4 to the end.
            text.setSpan(nameStyle, 0, info.mName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(reminderStyle, info.mName.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.fullName.setText(text, TextView.BufferType.SPANNABLE);

            // Integer.MAX_VALUE in lastCall marks a contact never called; it gets the never text
            // at 18sp, while a real value is shown as a number at 40sp.
            if (info.lastCall == Integer.MAX_VALUE) {
                holder.number.setText(mContext.getString(R.string.never));
                holder.number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            } else {
                holder.number.setText(String.valueOf(info.lastCall));
                holder.number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f);
            }

            Bitmap bm = null;

            // Contacts without a lookup key go straight to the default picture; otherwise
            // BitmapHelper gets an observer holding the photo view, the key and the UI handler,
            // and a null result also falls back to the default.
            if (info.mLookupKey != null) {
                BitmapObserver observer = new BitmapObserver(holder.photo, info.mLookupKey, mUiHandler);
                bm = BitmapHelper.getInstance().getBitmap(info.mLookupKey, observer, mContext);
            }

            if (bm == null) {
                if (mDefaultBitmap == null) {
                    mDefaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_user_pic);
                }

                holder.photo.setBitmap(mDefaultBitmap);
            } else {
                holder.photo.setBitmap(bm);
            }

            // Every case sets all six frame images, so a recycled row keeps no color from the
            // contact it showed before.
            switch (Helper.getColorState(info.callFrequency, info.lastCall)) {
            case GREEN:
                holder.horizontalLine.setImageResource(R.drawable.user_frame_horizontal_line_green);
                holder.circle.setImageResource(R.drawable.user_frame_user_circle_green_transparent);
                holder.framePhoto.setBackgroundResource(R.drawable.user_frame_bend_green);
                holder.numberCircleDays.setImageResource(R.drawable.user_frame_number_circle_green);
                holder.numberCircle.setImageResource(R.drawable.user_frame_user_circle_green_transparent);
                holder.frameNumber.setBackgroundResource(R.drawable.user_frame_bend_reverse_green);
                break;
            case YELLOW:
                holder.horizontalLine.setImageResource(R.drawable.user_frame_horizontal_line_yellow);
                holder.circle.setImageResource(R.drawable.user_frame_user_circle_yellow_transparent);
                holder.framePhoto.setBackgroundResource(R.drawable.user_frame_bend_yellow);
                holder.numberCircleDays.setImageResource(R.drawable.user_frame_number_circle_yellow);
                holder.numberCircle.setImageResource(R.drawable.user_frame_user_circle_yellow_transparent);
                holder.frameNumber.setBackgroundResource(R.drawable.user_frame_bend_reverse_yellow);
                break;
            case RED:
                holder.horizontalLine.setImageResource(R.drawable.user_frame_horizontal_line_red);
                holder.circle.setImageResource(R.drawable.user_frame_user_circle_red_transparent);
                holder.framePhoto.setBackgroundResource(R.drawable.user_frame_bend_red);
                holder.numberCircleDays.setImageResource(R.drawable.user_frame_number_circle_red);
                holder.numberCircle.setImageResource(R.drawable.user_frame_user_circle_red_transparent);
                holder.frameNumber.setBackgroundResource(R.drawable.user_frame_bend_reverse_red);
                break;
            }

            // Runs after the color switch, so in edit mode its gray images overwrite the colored
            // ones; it also hides the number and its circle and shows the delete icon.
            if (mEditMode) {
                holder.number.setVisibility(View.GONE);
                holder.add.setVisibility(View.GONE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.numberCircleDays.setVisibility(View.GONE);
                holder.numberCircle.setVisibility(View.VISIBLE);
                holder.numberCircle.setImageResource(R.drawable.user_frame_user_circle_gray_transparent);

                holder.horizontalLine.setImageResource(R.drawable.user_frame_horizontal_line_gray);
                holder.framePhoto.setBackgroundResource(R.drawable.user_frame_bend_gray);
                holder.frameNumber.setBackgroundResource(R.drawable.user_frame_bend_reverse_gray);
                holder.circle.setImageResource(R.drawable.user_frame_user_circle_gray_transparent);
            } else {
                holder.number.setVisibility(View.VISIBLE);
                holder.add.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);

                holder.numberCircleDays.setVisibility(View.VISIBLE);
                holder.numberCircle.setVisibility(View.GONE);
            }

            // Re-shows the frame parts that the placeholder branch of getView hides, since this
            // view may have been a placeholder row before.
            holder.framePhoto.setVisibility(View.VISIBLE);
            holder.frameNumber.setVisibility(View.VISIBLE);
            holder.horizontalLine.setVisibility(View.VISIBLE);
            holder.photo.setVisibility(View.VISIBLE);
            holder.circle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting here means every refresh, including edit-mode toggles and updateItems, puts
        // mFriends in order before the list redraws.
        Collections.sort(mFriends, new Comparator<Friend>() {
            @Override
            public int compare(final Friend friend1, final Friend friend2) {
                final ContactInformation info1 = getContactInfoFromCache(friend1);
                int result = -1;

                // Never-called contacts sort before all called ones.
                if (info1.lastCall == Integer.MAX_VALUE) {
                    // Two never-called contacts are equal, so their order is kept.
                    result = getContactInfoFromCache(friend2).lastCall == Integer.MAX_VALUE ? 0 : -1;
                } else {
                    final ContactInformation info2 = getContactInfoFromCache(friend2);

                    if (info2.lastCall == Integer.MAX_VALUE) {
                        result = 1;
                    } else {
                        // lastCall as a percentage of the call frequency, and the larger value
                        // sorts first because the result is the second minus the first; lastCall 6
                        // with frequency 3 gives 200 and lastCall 2 with frequency 7 gives 28, so
                        // 28 minus 200 is -172 and the first friend comes first.
                        final long redProximity1 = info1.lastCall * 100 / friend1.getCallFrequency();
                        final long redProximity2 = info2.lastCall * 100 / friend2.getCallFrequency();
                        result = (int) (redProximity2 - redProximity1);
                    }
                }

                return result;
            }
        });

        super.notifyDataSetChanged();
    }

    /**
     * False for placeholder rows, including the unused slots of the fixed count of 5.
     */
    public boolean hasContact(final int position) {
        return getItem(position) != null;
    }

    /**
     * Also clears the static info cache so ContactInformation is rebuilt for the new friends, then
     * sorts and refreshes through notifyDataSetChanged.
     */
    public void updateItems(final List<Friend> people) {
        mFriends.clear();
        mFriends.addAll(people);
        mInfoCache.clear();
        notifyDataSetChanged();
    }

    public void enableEditMode() {
        mEditMode = true;
        notifyDataSetChanged();
    }

    public void disableEditMode() {
        mEditMode = false;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Unlike getItem this indexes mFriends directly, so position must be below the number of
     * loaded friends, or ArrayList throws IndexOutOfBoundsException for a placeholder row; the
     * null check only covers null entries in the list.
     */
    public ContactInformation getContactInfo(final int position) {
        final Friend friend = mFriends.get(position);
        ContactInformation information;

        if (friend == null) {
            information = null;
        } else {
            if (!mInfoCache.containsKey(friend.getId())) {
                mInfoCache.put(friend.getId(), ContactInformation.createFromFriend(this.mContext, friend));
            }

            information = mInfoCache.get(friend.getId());
        }

        return information;
    }

    /**
     * Child views of one inflated contact_row, stored as the row's tag so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        RoundImageView photo;
        ImageView horizontalLine;
        ImageView add;
        ImageView numberCircle;
        ImageView numberCircleDays;
        ImageView circle;
        FrameLayout frameNumber;
        FrameLayout framePhoto;
        TextView fullName;
        TextView number;
        ImageView delete;
    }
}
