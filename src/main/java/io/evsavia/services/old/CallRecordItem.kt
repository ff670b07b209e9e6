/*
 * Mutable holder for one call-recording history entry, keeping raw values such as the date, size
 * and duration next to their display strings.
 */
package io.evsavia.services.old

import java.util.Date

/**
 * Класс для хранения элемента истории записи телефонных разговоров
 */
class CallRecordItem {
    var id : Long = 0

    var comment : String = ""
    var dateForView: String = ""
    var date : Date = Date()

    var fileSizeForView : String = ""
    var fileSize: Long = 0

    var durationForView : String = ""
    var durationMS : Int = 0

    /**
     * Stays -1 until a call type is assigned.
     */
    var typeCall : Int = -1   // тип звонка
    var fileName : String = "" // имя файла
    var pathFile : String = "" // полный путь
    var fileFormat : String = "" // расширение

    var phoneSubscriber: String = ""
    var nameSubscriber: String = ""

    /**
     * These flags are nullable but start as false.
     */
    var starred : Boolean? = false
    var hide : Boolean? = false
    var edited : Boolean? = false
    var checked : Boolean? = false
    var marksExist : Boolean? = false
}
