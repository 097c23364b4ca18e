/*
 * Compares items in one of two ways, chosen by mode. Mode 0 orders delivery JSON records using the
 * activity's status codes, and any other mode orders Rational values by how close they are to a
 * target ratio. The context must match the mode, or the casts throw ClassCastException.
 */
package app.delivery;

import android.util.Rational;

import com.norveza.deliveryupload.MainActivity;

import java.util.Comparator;

import org.json.JSONObject;

public final class ItemComparator implements Comparator {
    public final int mode;
    public final Object context;

    public ItemComparator(int mode, Object context) {
        this.mode = mode;
        this.context = context;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        String secondName;
        switch (this.mode) {
            case 0:
                // By status, then newest update first, then by company name.
                JSONObject firstItem = (JSONObject) first;
                JSONObject secondItem = (JSONObject) second;
                MainActivity mainActivity = (MainActivity) this.context;
                // Status codes are compared by subtraction, so lower codes sort first. Records
                // with the same status fall through to the time and name checks.
                int deliveryStatusCode = (MainActivity.getDeliveryStatusCode(mainActivity, firstItem) - MainActivity.getDeliveryStatusCode(mainActivity, secondItem));
                if (deliveryStatusCode != 0) {
                    return deliveryStatusCode;
                }
                // A null record or a missing updatedAt counts as 0, so it sorts after any record
                // of the same status that has a positive updatedAt.
                long firstUpdated = firstItem == null ? 0L : firstItem.optLong("updatedAt", 0L);
                long secondUpdated = secondItem == null ? 0L : secondItem.optLong("updatedAt", 0L);
                if (firstUpdated != secondUpdated) {
                    return Long.compare(secondUpdated, firstUpdated);
                }
                // The name falls back from company to rut, then to an empty string, and is
                // compared without regard to case.
                String firstName = firstItem == null ? "" : firstItem.optString("company", firstItem.optString("rut", ""));
                if (secondItem == null) {
                    secondName = "";
                    return firstName.compareToIgnoreCase(secondName);
                }
                secondName = secondItem.optString("company", secondItem.optString("rut", ""));
                return firstName.compareToIgnoreCase(secondName);
            default:
                // Ratios closer to the target ratio sort first.
                Rational firstRatio = (Rational) first;
                Rational secondRatio = (Rational) second;
                Rational targetRatio = (Rational) this.context;
                float firstScore = firstRatio.floatValue();
                float target = targetRatio.floatValue();
                if (firstScore > target) {
                    // The score is the smaller of ratio/target and target/ratio, which lies in (0,
                    // 1] for positive values, with 1 for an exact match. For a target of 4/3, 16/9
                    // scores 1.333/1.778 = 0.75 and 1/1 scores 0.75 too, so they tie.
                    firstScore = target / firstScore;
                } else {
                    firstScore /= target;
                }
                float secondValue = secondRatio.floatValue();
                float targetValue = targetRatio.floatValue();
                // The arguments are swapped so that higher scores, meaning closer ratios, sort
                // first.
                return Float.compare(secondValue > targetValue ? targetValue / secondValue : secondValue / targetValue, firstScore);
        }
    }
}
