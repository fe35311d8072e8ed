/*
 * Binds RPA step options as styled checkboxes and enforces single or multiple choice.
 * Option.isSelected is the state that each bind restores. In single mode, the adapter remembers
 * the checked option and its checkbox, so a new click can uncheck the previous one and a repeat
 * click keeps it checked. In multiple mode, it tracks selected ids, capped at maxOptionCount.
 * update clears this tracking whenever a new list arrives. Single-mode clicks report to a listener
 * whether the chosen option is an input option. In multiple mode, options bound as selected count
 * towards the cap.
 */
package net.garrimex.ui.adapter.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.garrimex.common.c;
import net.garrimex.core.ui.adapter.CommonAdapter;
import net.garrimex.core.ui.adapter.ViewHolder;
import net.garrimex.data.model.rpa.step.RPAStep;
import net.garrimex.utils.ResResolver;
import net.garrimex.utils.Styles;
import net.garrimex.utils.ToastUtil;

public class SelectViewAdapter extends CommonAdapter<RPAStep.Option> {

    private Context context;
    private RPAStep.Option currentOption;
    private CheckBox currentCheckBox;
    private List<String> selectedOptionIds;
    private boolean isMultiple;

    /**
     * Applies only in multiple mode; setMaxOptionCount replaces it.
     */
    private int maxOptionCount = 3;

    public SelectViewAdapter(Context context) {
        super(context);
        this.context = context;
        selectedOptionIds = new ArrayList<>();
    }

    public interface OnInputOptionSelectedListener{
        void onInputOptionSelected(boolean isInputOption);
    }

    private OnInputOptionSelectedListener onInputOptionSelectedListener;

    public void setOnInputOptionSelectedListener(OnInputOptionSelectedListener onInputOptionSelectedListener) {
        this.onInputOptionSelectedListener = onInputOptionSelectedListener;
    }

    public void setMaxOptionCount(int maxOptionCount) {
        this.maxOptionCount = maxOptionCount;
    }

    /**
     * Both int arguments are used as colour values, for the fill and the 1 dp stroke. The
     * rectangle has 3 dp corners and is returned as a single-layer LayerDrawable.
     */
    public Drawable getBackgroundDrawable(Context context, int backgroundColor, int strokeColor) {
        GradientDrawable outDrawable = new GradientDrawable();
        outDrawable.setColor(backgroundColor);
        outDrawable.setShape(GradientDrawable.RECTANGLE);
        outDrawable.setCornerRadius(Styles.dpToPx(context, 3));
        outDrawable.setStroke(Styles.dpToPx(context, 1), strokeColor);

        return new LayerDrawable(new Drawable[]{outDrawable});
    }

    public Drawable getCheckboxBackground(Context context) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Unchecked: transparent fill with a stroke at 10% alpha of c.a_2.i. Checked: fill at 3%
        // and stroke at 30% alpha of c.a_2.k.
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked},
                getBackgroundDrawable(context, Color.TRANSPARENT, Styles.getColorWithAlpha(c.a_2.i, 0.1f)));
        stateListDrawable.addState(new int[]{android.R.attr.state_checked},
                getBackgroundDrawable(context, Styles.getColorWithAlpha(c.a_2.k, 0.03f), Styles.getColorWithAlpha(c.a_2.k, 0.3f)));
        return stateListDrawable;
    }

    public void setMultiple(boolean isMultiple) {
        this.isMultiple = isMultiple;
        notifyDataSetChanged();
    }

    public boolean isMultiple() {
        return this.isMultiple;
    }

    @Override
    protected int itemLayoutId() {
        return ResResolver.getLayoutId("garrimex_layout_feedback_option");
    }

    @Override
    public void update(List<RPAStep.Option> datas, Boolean removeAll) {
        super.update(datas, removeAll);
        // Dropping the ids and the current references stops a later click from unchecking a
        // checkbox or option left over from the previous list.
        selectedOptionIds = new ArrayList<>();
        currentCheckBox = null;
        currentOption = null;
    }

    @Override
    public void convert(ViewHolder holder, final RPAStep.Option option, int position) {
        // The item layout's root view is the CheckBox itself.
        final CheckBox checkBox = (CheckBox) holder.getConvertView();
        final String checkBoxId = option.getId();

        Styles.reRenderTextView(checkBox, option.getContent());

        // The text uses c.a_2.i while unchecked and c.a_2.k while checked, matching the background
        // states.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{Styles.getColor(c.a_2.i), Styles.getColor(c.a_2.k)}
        );
        checkBox.setTextColor(colorStateList);
        checkBox.setBackground(getCheckboxBackground(context));

        // Restores the model state. A checked row becomes current, so in single mode the last
        // checked row bound is the one the next click unchecks.
        checkBox.setChecked(option.isSelected());
        if (checkBox.isChecked() ){
            this.currentOption = option;
            this.currentCheckBox = checkBox;
            if (isMultiple && !selectedOptionIds.contains(checkBoxId)) {
                selectedOptionIds.add(checkBoxId);
            }
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox toggles itself before onClick runs, so isChecked here is already the
                // new state.
                if(isMultiple) {
                    if (checkBox.isChecked()) {
                        // Example: with a cap of 3 and three ids stored, a fourth check is undone,
                        // a toast reports the cap, and the model is left unchanged.
                        if(selectedOptionIds.size() >= maxOptionCount){
                            checkBox.setChecked(false);
                            ToastUtil.INSTANCE.makeRawToast(context, String.format(ResResolver.getString("garrimex_select_max_options_android"), maxOptionCount));
                            return;
                        }else {
                            selectedOptionIds.add(checkBoxId);
                            option.setSelected(true);
                        }
                    } else {
                        selectedOptionIds.remove(checkBoxId);
                        option.setSelected(false);
                    }
                    // Multiple mode returns here, so the listener below fires only for single-mode
                    // clicks.
                    return;
                }else {
                    // A different option takes the checkbox's new state. Then the previous option
                    // and checkbox are cleared, so only one stays selected.
                    if(option != currentOption){
                        option.setSelected(checkBox.isChecked());

                        if(currentOption != null){
                            currentOption.setSelected(false);
                        }

                        // 重置之前的checkbox
                        if(currentCheckBox!= null){
                            currentCheckBox.setChecked(false);
                        }

                        currentOption = option;
                        currentCheckBox = checkBox;
                    } else {
                        // The click just unchecked the current option; re-checking it stops single
                        // mode from ending with nothing selected.
                        checkBox.setChecked(true);
                    }
                }

                // Fires on every single-mode click, including repeat clicks on the current option.
                if(onInputOptionSelectedListener != null){
                    onInputOptionSelectedListener.onInputOptionSelected(option.isInputOption());
                }
        }});

        // Each row gets equal weight and a 5 dp bottom gap, plus a 5 dp right gap in landscape.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.bottomMargin = Styles.dpToPx(context, 5);
        if(Styles.isLandscape()){
            layoutParams.rightMargin = Styles.dpToPx(context, 5);
        }
        checkBox.setLayoutParams(layoutParams);
    }

}
