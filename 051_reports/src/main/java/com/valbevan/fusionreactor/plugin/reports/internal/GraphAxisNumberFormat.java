/*
 * Formats chart axis numbers in short form with K, M or B suffixes, and parses such strings back
 * by expanding each suffix into zeros before parsing them with a default DecimalFormat.
 */
package com.valbevan.fusionreactor.plugin.reports.internal;

import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

public class GraphAxisNumberFormat extends NumberFormat {
    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // Values from 100000 up to but not including one million are shown in thousands, so
        // 250000.0 is divided to 250.0 before Formatter.truncate is applied with 2. Values below
        // 100000, negatives included, are not scaled.
        if (number >= 100000 && number < 1000000) {
            toAppendTo.append(Formatter.truncate(String.valueOf(number / 1000), 2)).append('K');
        } else if (number >= 1000000 && number < 1000000000) {
            toAppendTo.append(Formatter.truncate(String.valueOf(number / 1000000), 2)).append('M');
        } else if (number >= 1000000000) {
            toAppendTo.append(Formatter.truncate(String.valueOf(number / 1000000000), 2)).append('B');
        } else {
            toAppendTo.append(Formatter.truncate(String.valueOf(number), 2));
        }
        return toAppendTo;
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        // Integer division drops the remainder, so 1999999 formats as "1M" and 150000 as "150K".
        if (number >= 100000 && number < 1000000) {
            toAppendTo.append(number / 1000).append('K');
        } else if (number >= 1000000 && number < 1000000000) {
            toAppendTo.append(number / 1000000).append('M');
        } else if (number >= 1000000000) {
            toAppendTo.append(number / 1000000000).append('B');
        } else {
            toAppendTo.append(number);
        }
        return toAppendTo;
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        // Each suffix becomes zeros, so "250K" is parsed as "250000" and "3M" as "3000000".
        String s = source.replace("K", "000").replace("M", "000000").replace("B", "000000000");
        Number parse;
        try {
            parse = new DecimalFormat().parse(s);
        } catch (ParseException e) {
            // On failure null is returned and parsePosition is left unchanged.
            return null;
        }
        // On success the whole source is treated as consumed.
        parsePosition.setIndex(source.length());
        return parse;
    }
}
