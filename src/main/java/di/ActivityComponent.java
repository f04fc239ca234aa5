/*
 * Declares to Dagger which activity and fragment types one per-screen component can fill with
 * dependencies, drawing on ActivityModule and on the bindings that TracingAppComponent exposes.
 * Each inject method fills the @Inject fields and methods of the exact type it takes, together
 * with those that type inherits. The nested Builder takes the module and the application
 * component, and build returns the component that callers inject with. Dagger checks at build time
 * that every injected field of every listed type has a binding.
 */
package di;

import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.common.chatV2.options.CategoryActivity;
import co.valmera.app.ui.common.settings.SettingsActivity;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment;
import co.valmera.app.ui.tutor.home.HomeActivity;
import co.valmera.app.ui.tutor.home.chatslist.ChatListFragment;
import dagger.Component;
import modules.ActivityModule;

/**
 * The Dagger component of one screen, built by BaseActivity.onCreate on top of the application's
 * component: it fills the injected fields of the activities and fragments.
 */
@PerActivity
@Component(dependencies = TracingAppComponent.class, modules = ActivityModule.class)
public interface ActivityComponent {

    void inject(BaseActivity activity);

    /**
     * HomeActivity's own fields are filled only when it is passed with HomeActivity as its static
     * type; passed as a BaseActivity, it gets the base fields alone.
     */
    void inject(HomeActivity activity);

    void inject(SettingsActivity activity);

    void inject(UserProfileActivity activity);

    void inject(CategoryActivity activity);

    void inject(co.valmera.app.ui.common.dynamicscreen.DynamicScreenActivity activity);

    void inject(ChatListFragment fragment);

    void inject(co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity activity);

    void inject(BatchStudentsFragment fragment);

    /**
     * Each type added here must have every injected field's binding reachable through
     * ActivityModule or TracingAppComponent, or the Dagger build fails.
     */
    void inject(co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity activity);

    /**
     * Dagger requires every component dependency to be set before build, so leaving out
     * appComponent makes build throw IllegalStateException.
     */
    @Component.Builder
    interface Builder {
        Builder activityModule(ActivityModule module);

        /**
         * Only the bindings that TracingAppComponent exposes as methods are visible to this
         * component; its other bindings are not.
         */
        Builder appComponent(TracingAppComponent appComponent);

        ActivityComponent build();
    }

    /**
     * Members can be declared after the Builder; their position in the interface makes no
     * difference to Dagger.
     */
    void inject(co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity activity);

    void inject(co.valmera.app.ui.common.notifications.recieve.NotificationListFragment fragment);

    void inject(co.valmera.app.ui.common.notifications.details.NotificationDetailActivity activity);

    // ---- batches and classes
    void inject(co.valmera.app.ui.tutor.createclass.CreateClassActivity activity);

    void inject(co.valmera.app.ui.tutor.createclass.UpdateClassActivity activity);

    void inject(co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity activity);

    void inject(co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity activity);

    void inject(co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity activity);

    void inject(co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity activity);

    void inject(co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity activity);

    // ---- fees

    void inject(co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity activity);

    /**
     * Fragments are filled the same way as activities, by whichever component instance the caller
     * passes them to.
     */
    void inject(paymenttab.PaymentTabFragment fragment);

    void inject(co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity activity);

    void inject(co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity activity);

    void inject(co.valmera.app.ui.tutor.feemanagement.settings.PaymentSettingsActivity activity);

    void inject(co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity activity);

    /**
     * The method's name does not matter to Dagger; it fills fields like the inject overloads do,
     * but callers reach it by this name directly, without overload resolution.
     */
    void injectCaretakerSettingsActivity(co.valmera.app.ui.tutor.feemanagement.settings.caretaker.CaretakerSettingsActivity activity);

    void injectPaymentNotificationsActivity(co.valmera.app.ui.tutor.feemanagement.settings.notifications.PaymentNotificationsActivity activity);

    void injectTaxDetailsActivity(co.valmera.app.ui.tutor.feemanagement.settings.taxdetails.TaxDetailsActivity activity);

    void inject(co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity activity);

    void inject(co.valmera.app.ui.tutor.batchdetails.settings.coownerdetails.CownerDetailsActivity activity);

    void inject(co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity activity);

    void inject(co.valmera.app.ui.tutor.batchdetails.settings.BatchSettingsActivity activity);

    void inject(co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity activity);

    void inject(co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity activity);

    void inject(co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity activity);

    void inject(co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity activity);

    void inject(co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes.EzCreditSchemesActivity activity);

    // ---- coupons
    void inject(co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing activity);

    void inject(co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType activity);

    void inject(co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon activity);

    void inject(co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails activity);

    void inject(co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection activity);

    void inject(co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails activity);

    void inject(co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses.CouponSelectedCourses activity);

    void inject(co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails activity);

    void inject(co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails activity);

    void injectCouponHistory(co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory activity);

    /**
     * injectCouponHelp and injectCouponHistory must be called by these names, not as inject.
     */
    void injectCouponHelp(co.valmera.app.ui.tutor.couponManagement.couponHelp.CouponHelp activity);

    // ---- recharge and pay
    void inject(co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity activity);

    void inject(co.valmera.app.ui.common.utils.CommonOnlinePayActivity activity);

    // ---- enquiries
    void inject(co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity activity);

    void inject(co.valmera.app.ui.tutor.enquiry.details.history.EnquiryHistoryActivity activity);

    void inject(co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity activity);

    // ---- notices and messages
    void inject(co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity activity);

    void inject(co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity activity);

    void inject(co.valmera.app.ui.common.notifications.create.notificationRecipients.notificationRecipientsDetails.RecipientDetailsActivity activity);

    void inject(co.valmera.app.ui.common.notifications.landing.LandingActivity activity);

    void inject(co.valmera.app.ui.common.deeplink.NotificationLandingActivity activity);

    void inject(co.valmera.app.ui.tutor.composemessage.CreateMessageActivity activity);

    void inject(co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity activity);

    // ---- media
    void inject(co.valmera.app.ui.common.offline.download.OfflineDownloadActivity activity);

    void inject(co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity activity);

    void inject(co.valmera.app.ui.common.offline.player.ExoPlayerActivity activity);
    /**
     * Each player type has its own method, so each type's own injected fields are filled when it
     * is passed with its own static type.
     */
    void inject(co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity activity);

    // ---- courses
    void inject(co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity activity);

    void inject(co.valmera.app.ui.common.videostore.batchdetail.ContentActivity activity);

    void inject(co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity activity);

    void inject(co.valmera.app.ui.common.videostore.editCourse.EditCourseActivity activity);

    void inject(co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity activity);

    // ---- homework and tests
    void inject(co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity activity);

    void inject(co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity activity);

    void inject(co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity activity);

    void inject(co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity activity);

    void inject(co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity activity);

    void inject(co.valmera.app.ui.tutor.createtest.CreateTestActivity activity);

    void inject(co.valmera.app.ui.common.profile.EditProfileActivity activity);

    void inject(app.ui.studentselect.StudentSelectionFragment fragment);

    void inject(co.valmera.app.ui.common.edituserprofile.EditUserProfile activity);

    void inject(co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity activity);

    void inject(co.valmera.app.ui.common.liveClasses.GlobalFolderActivity activity);

    void inject(co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity activity);

    /**
     * Removing a method here breaks, at build time, every caller that injects that type through
     * it.
     */
    void inject(co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity activity);
}
