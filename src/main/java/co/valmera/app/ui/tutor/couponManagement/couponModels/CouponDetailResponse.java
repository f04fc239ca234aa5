package co.valmera.app.ui.tutor.couponManagement.couponModels;

import java.util.ArrayList;

/** A coupon's details screen: {"data": {...}}, as the backend words and colours it. */
public class CouponDetailResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String name;
        private String code;
        private float amount;
        /** The discount as shown, e.g. "10% OFF". */
        private String couponValue;
        /** The minimum order as shown. */
        private String minOrderValue;
        private Tag couponCodeTag;
        private Visibility visibility;
        private StatusInfo statusInfo;
        private String label;
        private CourseSelectionType courseSelectionType;
        /** Epoch milliseconds as text. */
        private String expiryDate;
        /** The end of validity, epoch milliseconds as text; "-1": lifetime. */
        private String usageLimit;
        /**
         * By position: usage per student, usage till date, courses ("All" or a count), minimum
         * order, coupon usage limit, usage per student limit.
         */
        private ArrayList<Attribute> attributes;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public float getAmount() {
            return amount;
        }

        public String getCouponValue() {
            return couponValue;
        }

        public String getMinOrderValue() {
            return minOrderValue;
        }

        public Tag getCouponCodeTag() {
            return couponCodeTag;
        }

        public Visibility getVisibility() {
            return visibility;
        }

        public StatusInfo getStatusInfo() {
            return statusInfo;
        }

        public String getLabel() {
            return label;
        }

        public CourseSelectionType getCourseSelectionType() {
            return courseSelectionType;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public String getUsageLimit() {
            return usageLimit;
        }

        public ArrayList<Attribute> getAttributes() {
            return attributes;
        }
    }

    public static class Tag {
        public String tag;
        public String bgColor;
    }

    public static class Visibility {
        private String title;
        private String color;
        /** Public or Private. */
        private String type;

        public String getTitle() {
            return title;
        }

        public String getColor() {
            return color;
        }

        public String getType() {
            return type;
        }
    }

    public static class StatusInfo {
        private String title;
        private String bgColor;
        /** ACTIVE, INACTIVE, EXPIRED, EXHAUSTED or COMING SOON. */
        private String status;

        public String getTitle() {
            return title;
        }

        public String getBgColor() {
            return bgColor;
        }

        public String getStatus() {
            return status;
        }
    }

    public static class CourseSelectionType {
        private String countText;
        private String count;

        public String getCountText() {
            return countText;
        }

        public String getCount() {
            return count;
        }
    }

    public static class Attribute {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
