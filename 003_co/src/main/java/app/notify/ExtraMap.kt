package app.notify

import java.util.HashMap

class ExtraMap {
        private val mData: HashMap<String, MutableList<String>>

        /**
         * The map itself, read by NotificationHelper as user key to notification tags.
         */
        val entries: HashMap<String, MutableList<String>>
            get() = mData

        /**
         * Constructs an empty `ExtraMap` instance.
         */
        constructor() {
            mData = HashMap()
        }

        override fun hashCode(): Int {
            return mData.hashCode()
        }

        /**
         * Two maps with non-null data are always equal here, whatever their contents.
         */
        override fun equals(obj: Any?): Boolean {
            if (this === obj) {
                return true
            }
            if (obj == null) {
                return false
            }
            // Exact class match, so subclasses are never equal to an ExtraMap.
            if (ExtraMap::class.java != obj.javaClass) {
                return false
            }
            return true
        }
    }
