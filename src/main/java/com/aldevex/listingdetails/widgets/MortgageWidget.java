/*
 * Keeps the listing's HomeAnnotation and works out the payment only when the view is built, so the
 * estimate and the terms line follow the loan settings saved at that moment. The term, rate and
 * down payment come from LoanCalculator's context-based getters, and the payment comes from its
 * shared instance for the annotation. isValid needs an annotation with a positive price. The
 * annotation is parceled right after the base fields.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.events.EventBusManager;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.LoanCalculator;

/**
 * Estimated monthly payment: {"type": "mortgage", "title"}. The estimate is LoanCalculator's for
 * the listing with the user's saved loan settings; the button opens the calculator (a
 * MortgageCalculator widget action).
 */
public class MortgageWidget extends ListingDetailsWidget
{
    HomeAnnotation annotation;

    public MortgageWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    protected MortgageWidget(Parcel in)
    {
        super(in);
        // Read at the position where writeToParcel writes it, using HomeAnnotation's class loader
        // so that the Parcelable class can be found.
        annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    @Override
    public void fromJson(JsonObject json, HomeAnnotation annotation)
    {
        this.annotation = annotation;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        Context context = inflater.getContext();
        LinearLayout block = createBlock(inflater);
        double monthly = LoanCalculator.getInstance().calculateMonthlyPayment(annotation);
        block.addView(createRow(context, "Estimated payment", LoanCalculator.currencyFormat.format(monthly) + "/mo"));
        // Builds text of the form "<term>-year loan at <rate>, <down payment> down", with the rate
        // formatted to three decimals and the down payment to one.
        String terms = LoanCalculator.getLoanTerm(context) + "-year loan at "
                + LoanCalculator.percentFormatThreeDecimals.format(LoanCalculator.getInterestRate(context)) + ", "
                + LoanCalculator.percentFormatOneDecimal.format(LoanCalculator.getDownPayment(context)) + " down";
        block.addView(createText(context, terms, R.dimen.small_text_size, R.color.default_text_light_color));
        block.addView(createButton(context, "Mortgage calculator", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventBusManager.post(new WidgetActionEvent(WidgetType.MortgageCalculator));
            }
        }));
        return block;
    }

    @Override
    public WidgetType getWidgetType()
    {
        // Same type as the action the button posts.
        return WidgetType.MortgageCalculator;
    }

    @Override
    public boolean isValid()
    {
        // A missing annotation, or a price of zero or less, makes the widget invalid.
        return annotation != null && annotation.getPrice() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(annotation, flags);
    }

    public static final Parcelable.Creator<MortgageWidget> CREATOR = new Parcelable.Creator<MortgageWidget>()
    {
        @Override
        public MortgageWidget createFromParcel(Parcel in)
        {
            return new MortgageWidget(in);
        }

        @Override
        public MortgageWidget[] newArray(int size)
        {
            return new MortgageWidget[size];
        }
    };
}
