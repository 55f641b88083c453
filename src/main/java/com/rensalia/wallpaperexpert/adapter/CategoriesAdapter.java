/*
 * Feeds an ExpandableListView with categories as groups and their subcategories as children, and
 * tracks one selected category and at most one selected subcategory within it. The selection is
 * kept both as positions and as the id and name read from the list when it is set. Binding uses
 * the positions to show the matching rows bold in the selected color, and getSelectedId and
 * getSelectedName return the stored id and name. Setting the category always clears the
 * subcategory, so a category must be chosen before a subcategory. Groups with id 0 use a separate
 * row layout, and the first four groups carry fixed icons that switch to another variant when
 * selected.
 */
package com.rensalia.wallpaperexpert.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensalia.wallpaperexpert.R;
import com.rensalia.wallpaperexpert.model.entities.Category;
import com.rensalia.wallpaperexpert.model.entities.SubCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CategoriesAdapter extends BaseExpandableListAdapter {

    // region [Fields]

    public static final int POSITION_NONE = -1;

    private final LayoutInflater mLayoutInflater;
    private List<Category> categories;
    private static final int NORMAL_GROUP = 0;
    private static final int SPECIAL_GROUP = 1;
    private final int selectedColor;
    private final int notSelectedColor;
    /**
     * Position of the selected group, or POSITION_NONE; both group and child binding compare it
     * against groupPosition.
     */
    private int selectedCategoryPosition;
    private int selectedSubCategoryPosition;
    /**
     * Id and name are copied from the Category when the position is set, so they keep the values
     * from the moment of selection.
     */
    private int selectedCategoryId;
    private String selectedCategoryName;
    /**
     * POSITION_NONE here means no subcategory is selected, which is the case getSelectedId and
     * getSelectedName test for.
     */
    private int selectedSubCategoryId;
    private String selectedSubCategoryName;

    //endregion

    // region [Ctor]

    public CategoriesAdapter(Context context, Category[] categories,
                             int selectedCategoryPosition, int selectedSubCategoryPosition) {
        // Copying into a new ArrayList matters: Arrays.asList returns a fixed-size list, so a
        // later addCategories call would throw UnsupportedOperationException on it.
        this(context, new ArrayList<>(Arrays.asList(categories)),
                selectedCategoryPosition, selectedSubCategoryPosition);
    }

    private CategoriesAdapter(Context context, List<Category> categories,
                              int selectedCategoryPosition, int selectedSubCategoryPosition) {
        mLayoutInflater = LayoutInflater.from(context);
        final Resources resources = context.getResources();
        selectedColor = resources.getColor(R.color.selected_color);
        notSelectedColor = resources.getColor(R.color.not_selected_color);
        this.categories = categories;
        // Order matters: setSelectedCategoryPosition resets the subcategory to POSITION_NONE, so
        // the subcategory is set second. A subcategory position other than POSITION_NONE while no
        // category is selected makes the lookup use index -1 and throw.
        setSelectedCategoryPosition(selectedCategoryPosition);
        setSelectedSubCategoryPosition(selectedSubCategoryPosition);
    }

    //endregion

    // region [ExpandableListAdapter-Override]

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final Category group = categories.get(groupPosition);
        return group.getCount();
    }

    @Override
    public String getGroup(int groupPosition) {
        return categories.get(groupPosition).getName();
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getChildName(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return categories.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getChildId(childPosition);
    }

    /**
     * Returns true because group and child ids come from the entities' own ids rather than from
     * positions.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View returnView;
        // Type 1 (SPECIAL_GROUP) for a group with id 0, otherwise 0; because getGroupTypeCount
        // reports 2, a recycled convertView comes from the same type, so the layout choice only
        // matters on first inflation.
        int type = getGroupType(groupPosition);

        if (convertView == null) {
            if (type == NORMAL_GROUP)
                returnView = mLayoutInflater.inflate(R.layout.row_category, parent, false);
            else
                returnView = mLayoutInflater.inflate(R.layout.special_row_category, parent, false);
        } else {
            returnView = convertView;
        }

        int textFormat = Typeface.NORMAL;
        int color;
        final TextView textView = returnView.findViewById(R.id.group_name);
        final ImageView imageView = returnView.findViewById(R.id.group_icon);

        if (groupPosition == 0) {
            imageView.setImageResource(R.drawable.ic_recent_white);
            imageView.setVisibility(View.VISIBLE);
        } else if (groupPosition == 1) {
            imageView.setImageResource(R.drawable.ic_popular_black);
            imageView.setVisibility(View.VISIBLE);
        } else if (groupPosition == 2) {
            imageView.setImageResource(R.drawable.ic_stars_24dp);
            imageView.setVisibility(View.VISIBLE);
        } else if (groupPosition == 3) {
            imageView.setImageResource(R.drawable.ic_random_white);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Set text
        textView.setText(getGroup(groupPosition));

        // Default text style
        final Typeface currentFace = textView.getTypeface();
        // Resets the style to normal first because a recycled row may still be bold from an
        // earlier selected binding; the style chosen below is then applied on top.
        textView.setTypeface(Typeface.create(currentFace, Typeface.NORMAL), Typeface.NORMAL);

        // A selected group gets bold text, the selected color and the highlighted icon variant;
        // for example, position 2 shows ic_stars_blue_24dp instead of ic_stars_24dp. Groups past
        // position 3 show no icon in either state.
        if (groupPosition == selectedCategoryPosition) {
            textFormat = Typeface.BOLD;
            color = selectedColor;
            if (groupPosition == 0) {
                imageView.setImageResource(R.drawable.ic_recent);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 1) {
                imageView.setImageResource(R.drawable.ic_popular);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 2) {
                imageView.setImageResource(R.drawable.ic_stars_blue_24dp);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 3) {
                imageView.setImageResource(R.drawable.ic_random);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        } else {
            if (groupPosition == 0) {
                imageView.setImageResource(R.drawable.ic_recent_white);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 1) {
                imageView.setImageResource(R.drawable.ic_popular_black);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 2) {
                imageView.setImageResource(R.drawable.ic_stars_24dp);
                imageView.setVisibility(View.VISIBLE);
            } else if (groupPosition == 3) {
                imageView.setImageResource(R.drawable.ic_random_white);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            color = notSelectedColor;
            // An unselected group that is expanded is collapsed right away, so only the selected
            // group's children stay open.
            if (isExpanded)
                ((ExpandableListView) parent).collapseGroup(groupPosition);
        }

        textView.setTextColor(color);
        textView.setTypeface(textView.getTypeface(), textFormat);

        // Left-to-right locales align the text to its start; all other locales align it to its
        // end.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR)
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        else
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

        return returnView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView returnView = (TextView) convertView;
        if (returnView == null)
            returnView = (TextView) mLayoutInflater.inflate(R.layout.row_sub_category, parent, false);

        // Set text
        returnView.setText(getChild(groupPosition, childPosition));

        // Format text
        int color = notSelectedColor;
        int textFormat = Typeface.NORMAL;

        // A child is highlighted only when both its group and its own position match the
        // selection, so the same child index in another group stays plain.
        if (selectedCategoryPosition == groupPosition && selectedSubCategoryPosition == childPosition) {
            color = selectedColor;
            textFormat = Typeface.BOLD;
        }

        returnView.setTextColor(color);
        returnView.setTypeface(returnView.getTypeface(), textFormat);

        return returnView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //endregion

    // region [Utility]

    private void addCategories(Collection<Category> newCategories) {
        // Appends to the backing list and refreshes the view; existing selection positions stay
        // valid because new items go at the end.
        categories.addAll(newCategories);
        notifyDataSetChanged();
    }

    public void addCategories(Category[] newCategories) {
        addCategories(Arrays.asList(newCategories));
    }

    public List<Category> getCategories() {
        // Read-only view over the live list, so callers see later additions but cannot change the
        // list.
        return Collections.unmodifiableList(categories);
    }

    public final void setSelectedCategoryPosition(int position) {
        selectedCategoryPosition = position;
        int id;
        String name;

        // POSITION_NONE sets the id to -1 and the name to an empty string; any other position must
        // be a valid index into categories.
        if (position != POSITION_NONE) {
            final Category category = categories.get(position);
            id = category.getId();
            name = category.getName();
        } else {
            id = POSITION_NONE;
            name = "";
        }

        selectedCategoryId = id;
        selectedCategoryName = name;

        // Choosing a category always drops the previous subcategory, since that subcategory's
        // position belonged to the old group.
        setSelectedSubCategoryPosition(POSITION_NONE);
    }

    public int getSelectedCategoryPosition() {
        return selectedCategoryPosition;
    }

    public final void setSelectedSubCategoryPosition(int subCatPosition) {
        selectedSubCategoryPosition = subCatPosition;
        int id;
        String name;
        if (subCatPosition != POSITION_NONE) {
            // The child is looked up in the currently selected category, so the category must be
            // set first.
            final SubCategory subCategory = categories.get(selectedCategoryPosition).getChild(subCatPosition);
            id = subCategory.getId();
            name = subCategory.getName();
        } else {
            id = POSITION_NONE;
            name = "";
        }

        selectedSubCategoryId = id;
        selectedSubCategoryName = name;
    }

    public int getSelectedSubCategoryPosition() {
        return selectedSubCategoryPosition;
    }

    public int getSelectedId() {
        // The subcategory wins when one is selected: category id 12 with subcategory id 40 gives
        // 40, and with no subcategory it gives 12.
        return selectedSubCategoryId == POSITION_NONE ? selectedCategoryId : selectedSubCategoryId;
    }

    public String getSelectedName() {
        // Follows the same rule as getSelectedId; formatting with %s yields the subcategory name
        // unchanged.
        return selectedSubCategoryId == POSITION_NONE ? selectedCategoryName : String.format("%s", selectedSubCategoryName);
    }

    @Override
    public int getGroupType(int groupPosition) {
        // A group whose id is 0 gets the special layout; every other id uses the normal row.
        return getGroupId(groupPosition) != 0 ? NORMAL_GROUP : SPECIAL_GROUP;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    //endregion
}
