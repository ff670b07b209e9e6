package net.onboarding

import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.PelvoVia.R

/**
 * The app's own onboarding screen: a carousel of cards with indicator dots and navigation, and
 * below it three purchase buttons with their texts and a discount line.
 */
abstract class AhoyOnboarderActivity : AppCompatActivity() {

    lateinit var purchase1: Button
    lateinit var purchase2: Button
    lateinit var purchase3: Button
    lateinit var text1: TextView
    lateinit var text2: TextView
    lateinit var text3: TextView
    lateinit var textDiscount: TextView

    /** When true the finish button stays hidden, also on the last card. */
    var disabledFinish = false

    private lateinit var pager: ViewPager
    private lateinit var indicator: LinearLayout
    private lateinit var navigation: View
    private lateinit var finishButton: Button
    private val pages = ArrayList<AhoyOnboarderCard>()
    private var activeIndicatorColor = android.R.color.black
    private val slideHandler = Handler()

    private val slide = object : Runnable {
        override fun run() {
            if (pages.size > 1)
                pager.currentItem = (pager.currentItem + 1) % pages.size
            slideHandler.postDelayed(this, SLIDE_DELAY)
        }
    }

    abstract fun onFinishButtonPressed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ahoy_onboarder)
        pager = findViewById(R.id.ahoy_pager)
        indicator = findViewById(R.id.ahoy_indicator)
        navigation = findViewById(R.id.ahoy_navigation)
        finishButton = findViewById(R.id.ahoy_finish)
        purchase1 = findViewById(R.id.purchase_1)
        purchase2 = findViewById(R.id.purchase_2)
        purchase3 = findViewById(R.id.purchase_3)
        text1 = findViewById(R.id.text_1)
        text2 = findViewById(R.id.text_2)
        text3 = findViewById(R.id.text_3)
        textDiscount = findViewById(R.id.text_discount)

        pager.adapter = CardsAdapter()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                refreshControls()
            }
        })
        findViewById<View>(R.id.ahoy_prev).setOnClickListener { pager.currentItem = pager.currentItem - 1 }
        findViewById<View>(R.id.ahoy_next).setOnClickListener { pager.currentItem = pager.currentItem + 1 }
        finishButton.setOnClickListener { onFinishButtonPressed() }
    }

    override fun onDestroy() {
        slideHandler.removeCallbacks(slide)
        super.onDestroy()
    }

    fun setOnboardPages(cards: List<AhoyOnboarderCard>) {
        pages.clear()
        pages.addAll(cards)
        pager.adapter?.notifyDataSetChanged()
        refreshControls()
    }

    fun setFinishButtonTitle(title: String) {
        finishButton.text = title
    }

    fun showNavigationControls(show: Boolean) {
        navigation.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setAutoSlide(auto: Boolean) {
        slideHandler.removeCallbacks(slide)
        if (auto) slideHandler.postDelayed(slide, SLIDE_DELAY)
    }

    fun setActiveIndicatorColor(color: Int) {
        activeIndicatorColor = color
        refreshControls()
    }

    /** The screen's background: the first colour resource of the list. */
    fun setColorBackground(colors: List<Int>) {
        if (colors.isNotEmpty())
            findViewById<View>(R.id.ahoy_root).setBackgroundColor(ContextCompat.getColor(this, colors[0]))
    }

    fun setOnClickListenerForButton(listener: View.OnClickListener) {
        purchase1.setOnClickListener(listener)
        purchase2.setOnClickListener(listener)
        purchase3.setOnClickListener(listener)
    }

    private fun refreshControls() {
        val current = pager.currentItem
        indicator.removeAllViews()
        for (i in pages.indices) {
            val dot = TextView(this)
            dot.text = "\u25CF"
            dot.setPadding(4, 0, 4, 0)
            dot.setTextColor(ContextCompat.getColor(this,
                    if (i == current) activeIndicatorColor else android.R.color.darker_gray))
            indicator.addView(dot)
        }
        finishButton.visibility = if (!disabledFinish && current == pages.size - 1) View.VISIBLE else View.GONE
    }

    private inner class CardsAdapter : PagerAdapter() {
        override fun getCount() = pages.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun getItemPosition(obj: Any) = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val card = pages[position]
            val view = LayoutInflater.from(container.context).inflate(R.layout.ahoy_card, container, false)
            view.setBackgroundColor(ContextCompat.getColor(container.context, card.backgroundColor))
            view.findViewById<ImageView>(R.id.ahoy_card_image).setImageResource(card.imageResourceId)
            val title = view.findViewById<TextView>(R.id.ahoy_card_title)
            title.text = card.title
            title.setTextColor(ContextCompat.getColor(container.context, card.titleColor))
            val description = view.findViewById<TextView>(R.id.ahoy_card_description)
            description.text = card.description
            description.setTextColor(ContextCompat.getColor(container.context, card.descriptionColor))
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    companion object {
        private const val SLIDE_DELAY = 3000L
    }
}
