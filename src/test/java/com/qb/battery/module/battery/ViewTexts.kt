package com.qb.battery.module.battery

/** Every text [id] shows from now on (animations run to their end when the main looper idles). */
fun android.app.Activity.textsOf(id: Int): List<String> = mutableListOf<String>().also { texts ->
    findViewById<android.widget.TextView>(id).addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: android.text.Editable) { if (texts.lastOrNull() != s.toString()) texts += s.toString() }
    })
}

/** The rows of a list as the user reads them: the texts of [ids] in each row, joined by a space. */
fun androidx.recyclerview.widget.RecyclerView.rows(vararg ids: Int): List<String> = adapter!!.let { adapter ->
    (0 until adapter.itemCount).map { i ->
        val row = adapter.createViewHolder(this, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        ids.toList().mapNotNull { row.findViewById<android.widget.TextView>(it)?.text }.joinToString(" ")
    }
}
