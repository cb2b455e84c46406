/*
 * Holds one question with a fixed ID and wording; its answer ID, answer and text stay mutable
 * after construction.
 */
package com.alritro.wefix.DataClasses

import org.json.JSONArray

data class QuestionClass (
    val questionID: String,
    val question: String,
    var answerID: String,
    var answer: String,
    var text: String,
    val jsonArray: JSONArray
)
