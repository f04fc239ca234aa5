/*
 * Collects live-class feedback in a full-screen dialog. newInstance stores a survey id and
 * response models in the arguments, and onCreate reads them back. onCreateView sizes the window,
 * inflates the binding and calls initViews. initViews builds question models with default answers
 * and wires the rating bar. On submit it writes the current answers into those models, hands them
 * to the callback and dismisses.
 */
package co.valmera.app.ui.antmedia.ui.session.newLive.endSession

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RatingBar
import androidx.fragment.app.DialogFragment
import co.valmera.app.data.model.liveClasses.LiveClassSurveyQuestionModel
import co.valmera.app.data.model.liveClasses.LiveSurveyResponseModel
import viewextensions.show
import constants.AppConstants
import databinding.FeedbackLiveClassBinding

class FeedbackLiveClassDialogFragment : DialogFragment() {

    companion object {
        private val TAG: String = FeedbackLiveClassDialogFragment::class.java.simpleName

        /**
         * The two keys here must match the ones onCreate reads back.
         */
        fun newInstance(
            surveyId: String,
            surveyModels: ArrayList<LiveSurveyResponseModel>
        ): FeedbackLiveClassDialogFragment {
            val dialogFragment = FeedbackLiveClassDialogFragment()

            // Set arguments
            val args = Bundle()
            args.putString("SURVEY_ID", surveyId)
            args.putParcelableArrayList("SURVEY_MODELS", surveyModels)
            dialogFragment.setArguments(args)

            return dialogFragment
        }

        fun getTag(): String {
            return TAG
        }
    }

    interface FeedbackLiveClassCallback {
        fun onFeedbackSubmitted(
            surveyId: String?,
            questionModelList: ArrayList<LiveClassSurveyQuestionModel>
        )
    }

    private var binding: FeedbackLiveClassBinding? = null
    /**
     * Throws NullPointerException if called before onCreateView assigns binding.
     */
    fun getBinding(): FeedbackLiveClassBinding {
        return binding!!
    }

    /**
     * Stays empty when the fragment has no arguments or the id key is absent.
     */
    private var surveyId: String = ""
    private var surveyModels: ArrayList<LiveSurveyResponseModel>? = null

    /**
     * This is optional: when no callback is set, submitting only dismisses the dialog.
     */
    private var feedbackCallback: FeedbackLiveClassCallback? = null
    fun setFeedbackLiveClassCallback(feedbackLiveClassCallback: FeedbackLiveClassCallback) {
        this.feedbackCallback = feedbackLiveClassCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            surveyId = requireArguments().getString("SURVEY_ID") ?: ""
            // API 33 and above use the type-checked getter, and older versions use the untyped
            // one.
            if (Build.VERSION.SDK_INT >= 33) {
                surveyModels = requireArguments().getParcelableArrayList<LiveSurveyResponseModel>(
                    "SURVEY_MODELS",
                    LiveSurveyResponseModel::class.java
                )
            } else {
                surveyModels = requireArguments().getParcelableArrayList<LiveSurveyResponseModel>("SURVEY_MODELS")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Centers the dialog on a transparent background. The attributes below stretch it to fill
        // the screen and keep the keyboard shown.
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window!!.setGravity(Gravity.CENTER)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val params = dialog?.window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.MATCH_PARENT
        params?.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        dialog?.window?.setAttributes(params)
        binding = FeedbackLiveClassBinding.inflate(inflater, container, false)
        // initViews reads views through getBinding, so it must run after the binding is inflated.
        initViews()
        return binding!!.root
    }

    fun initViews() {

        // init vars
        var ratingTexts: ArrayList<String> = arrayListOf<String>()
        val updatedQuestionModels = arrayListOf<LiveClassSurveyQuestionModel>()

        // Each response model becomes a question model. Types other than rating and input are kept
        // with no default answer set.
        surveyModels?.forEach { question ->
            val newQuestion = LiveClassSurveyQuestionModel()
            newQuestion.id = question.id
            newQuestion.type = question.type
            newQuestion.isRequired = question.isRequired

            // set default answers
            if (question.type.equals("rating", true)) {
                newQuestion.answerText = "0"
                getBinding().tvRatingQuestion.text = question.name
            }

            if (question.type.equals("input", true)) {
                newQuestion.answerText = ""
                // The captions come from the input question, not the rating one. Without an input
                // question the list stays empty and no caption appears.
                ratingTexts = question.ratingTexts
            }
            updatedQuestionModels.add(newQuestion)
        }

        getBinding().apply {

            // rating change listener
            ratingBar.onRatingBarChangeListener =
                RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                    btnSubmit.setEnabled(rating > AppConstants.RatingValue.ZERO.value)
                    // Submit is enabled and fully opaque only while the rating exceeds ZERO, so
                    // clearing the rating disables and dims the button.
                    val alpha =
                        if (rating > AppConstants.RatingValue.ZERO.value) 1.0f else 0.5f
                    btnSubmit.setAlpha(alpha)

                    // This needs at least three captions. A rating at or below TWO picks the
                    // first, exactly THREE or FOUR picks the second, and any other value picks the
                    // third.
                    if (ratingTexts.size > 2) {
                        tvRatingTitle.setText(
                            if ((rating <= AppConstants.RatingValue.TWO.value)
                            ) ratingTexts[0]
                            else if (((rating == AppConstants.RatingValue.THREE.value) || (rating == AppConstants.RatingValue.FOUR.value)))
                                ratingTexts[1]
                            else ratingTexts[2]
                        )
                        tvRatingTitle.show()
                        etRatingFeedback.show()
                    }
                }


            // submit button listener
            btnSubmit.setOnClickListener {
                // Answers are read at submit time. The rating is truncated by toInt, so 3.5
                // becomes "3", and the input question gets the field's text.
                updatedQuestionModels.forEach { question ->
                    if (question.type.equals("rating", true)) {
                        question.answerText =
                            ratingBar.rating.toInt().toString()
                    }

                    if (question.type.equals("input", true)) {
                        question.answerText =
                            etRatingFeedback.text.toString()
                    }
                }
                feedbackCallback?.onFeedbackSubmitted(surveyId, updatedQuestionModels)
                dismiss()
            }

        }
    }
}
