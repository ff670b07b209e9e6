package net.onboarding

/**
 * One card of the onboarding carousel: a picture, a title and a description. The colours are
 * colour resource ids.
 */
class AhoyOnboarderCard(val title: String, val description: String, val imageResourceId: Int) {

    var backgroundColor: Int = android.R.color.transparent
        private set
    var titleColor: Int = android.R.color.black
        private set
    var descriptionColor: Int = android.R.color.darker_gray
        private set

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    fun setTitleColor(color: Int) {
        titleColor = color
    }

    fun setDescriptionColor(color: Int) {
        descriptionColor = color
    }
}
