package co.valmera.app.ui.tutor.couponManagement.couponModels;

/**
 * The answer to changing a coupon (its status, a limit) or deleting it:
 * {"data": {"success", "result", "isActive", "isDeleted"}}.
 */
public class CouponStatusResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private Boolean success;
        /** The coupon's new status after a status change. */
        private String result;
        private Boolean isActive;
        private Boolean isDeleted;

        public Boolean getSuccess() {
            return success;
        }

        public String getResult() {
            return result;
        }

        public Boolean getIsActive() {
            return isActive;
        }

        public Boolean getIsDeleted() {
            return isDeleted;
        }
    }
}
