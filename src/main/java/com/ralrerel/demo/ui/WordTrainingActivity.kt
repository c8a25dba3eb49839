/*
 * Runs a small word quiz inside one activity by swapping its whole view tree between two screens:
 * a checklist of the built-in words and a multiple-choice screen that shows one word at a time.
 * Checked indices live in selected, and pressing start copies them into practiceWords. question
 * and score then track progress through that list. Each answer either rebuilds the question screen
 * for the next word or, after the last one, passes the totals to LearningStore and shows a dialog
 * that leads back to the checklist or closes the screen.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.ralrerel.demo.data.LearningStore

class WordTrainingActivity : Activity() {
    private data class Word(val text: String, val definition: String)
    private val words = listOf(
        Word("quiet", "adj. 安静的；轻声的"),
        Word("magic", "n. 魔力；魅力"), Word("familiar", "adj. 熟悉的"),
        Word("attention", "n. 注意；专注"), Word("rhythm", "n. 节奏；韵律"),
        Word("gentle", "adj. 温和的；轻柔的")
    )
    /**
     * A linked set keeps insertion order, and practiceWords is mapped from it, so words are
     * quizzed in the order they were checked. At first that is indices 0 to 4; a newly checked
     * word is appended at the end, and the last word starts unchecked.
     */
    private val selected = linkedSetOf(0, 1, 2, 3, 4)
    private lateinit var root: LinearLayout
    private var practiceWords = listOf<Word>()
    /**
     * Index into practiceWords of the question on screen; the back arrow also reads it to choose
     * between returning and finishing.
     */
    private var question = 0
    private var score = 0
    private var start: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFFAF9F5.toInt()) }
        setContentView(root); showSelection()
    }
    private fun showSelection() {
        // The selection is no question of a round, so its ‹ closes the screen.
        question = 0; root.removeAllViews(); root.addView(topBar("单词训练"))
        // The scroll view gets zero height with weight 1, so it fills the space between the top
        // bar and the start button.
        ScrollView(this).also { scroll ->
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(12), dp(18), dp(20))
                addView(section("所有生词本 (0)")); addView(section("当前文章 (${words.size})"))
                words.forEachIndexed { index, word ->
                    addView(LinearLayout(this@WordTrainingActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(10))
                        // isChecked is set before the listener is attached, so restoring the state
                        // on each rebuild does not fire the listener.
                        addView(CheckBox(this@WordTrainingActivity).apply { isChecked = index in selected; contentDescription = "选择 ${word.text}"
                            setOnCheckedChangeListener { _, checked -> if (checked) selected += index else selected -= index; refreshStartLabel() } })
                        addView(LinearLayout(this@WordTrainingActivity).apply { orientation = LinearLayout.VERTICAL
                            addView(label(word.text, 18f, Typeface.BOLD)); addView(label(word.definition, 13f).apply { setTextColor(0xFF737A75.toInt()) }) }, LinearLayout.LayoutParams(0, -2, 1f))
                    }, LinearLayout.LayoutParams(-1, -2))
                }
            }.also(scroll::addView)
        }.also { root.addView(it, LinearLayout.LayoutParams(-1, 0, 1f)) }
        start = Button(this).apply { isAllCaps = false; setTextColor(Color.WHITE); setBackgroundColor(0xFF536DFE.toInt())
            // An empty selection leaves the screen unchanged; a non-empty one resets question and
            // score, so a round started after a finished one counts from zero.
            setOnClickListener { practiceWords = selected.map { words[it] }; if (practiceWords.isNotEmpty()) { question = 0; score = 0; showQuestion() } } }
        root.addView(start, LinearLayout.LayoutParams(-1, dp(58)).apply { setMargins(dp(18), dp(8), dp(18), dp(18)) })
        refreshStartLabel()
    }
    private fun showQuestion() {
        val current = practiceWords[question]
        root.removeAllViews(); root.addView(topBar("学习 ${question + 1} / ${practiceWords.size}"))
        LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(54), dp(24), dp(24))
            addView(label("请选择正确释义", 14f).apply { setTextColor(0xFF737A75.toInt()) })
            addView(label(current.text, 34f, Typeface.BOLD).apply { gravity = Gravity.CENTER; setPadding(0, dp(20), 0, dp(28)) })
            // The correct definition plus those of the first two other words in list order; for
            // any word after magic, the distractors are always the definitions of quiet and magic.
            val options = listOf(current.definition) + words.filter { it != current }.take(2).map { it.definition }
            // Every key gets the same question * 7 added, so options are ordered by definition
            // length, with ties kept in list order. For quiet, the 8-character definitions of
            // magic and familiar come before its own 12-character one.
            options.sortedBy { it.length + question * 7 }.forEach { text ->
                Button(this@WordTrainingActivity).apply { this.text = text; isAllCaps = false
                    setOnClickListener { answer(text == current.definition) } }.also {
                        addView(it, LinearLayout.LayoutParams(-1, dp(58)).apply { bottomMargin = dp(10) }) } }
        }.also { root.addView(it, LinearLayout.LayoutParams(-1, 0, 1f)) }
    }
    private fun answer(correct: Boolean) {
        // The score is counted before the end check, so the final answer is included in the
        // recorded score.
        if (correct) score++
        if (question + 1 < practiceWords.size) { question++; showQuestion() } else {
            LearningStore(this).recordWordRound(score, practiceWords.size)
            // The dialog cannot be cancelled, so it is left only through one of its two buttons;
            // going back keeps the previous checks in selected.
            AlertDialog.Builder(this).setTitle("本轮完成")
                .setMessage("答对 $score / ${practiceWords.size}。学习结果仅保存在本地演示流程中。")
                .setPositiveButton("返回选词") { _, _ -> showSelection() }
                .setNegativeButton("关闭") { _, _ -> finish() }
                .setCancelable(false).show()
        }
    }
    /**
     * start is null until showSelection builds the button, and after each rebuild it points at the
     * new one.
     */
    private fun refreshStartLabel() { start?.run { text = "学习选中的${selected.size}个单词"; isEnabled = selected.isNotEmpty() } }
    private fun topBar(title: String) = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Color.WHITE)
        addView(label("‹", 34f).apply { gravity = Gravity.CENTER; contentDescription = "返回"
            // practiceWords stays filled after a round, so on its own it cannot tell the screens
            // apart; only questions after the first go back to the checklist, while the first
            // question closes the activity.
            setOnClickListener { if (practiceWords.isNotEmpty() && question > 0) showSelection() else finish() } }, LinearLayout.LayoutParams(dp(52), dp(58)))
        addView(label(title, 18f, Typeface.BOLD).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, dp(58), 1f))
        // An empty view as wide as the arrow balances the bar, so the title stays centred.
        addView(View(this@WordTrainingActivity), LinearLayout.LayoutParams(dp(52), dp(58))) }
    private fun section(title: String) = label(title, 14f, Typeface.BOLD).apply { setPadding(dp(8), dp(14), dp(8), dp(8)); setTextColor(0xFF6D746F.toInt()) }
    private fun label(value: String, size: Float, style: Int = Typeface.NORMAL) = TextView(this).apply { text = value; textSize = size; setTextColor(0xFF252A26.toInt()); typeface = Typeface.create(Typeface.DEFAULT, style); gravity = Gravity.CENTER_VERTICAL }
    /**
     * Scales by display density and truncates: at density 2.75, dp(18) is 49.5 and becomes 49.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
