/*
 * Wraps one private SharedPreferences file named CAMERA_, looked up again through BaseApp.app on
 * every call, with typed getters and setters. Getters return fixed defaults for missing keys, and
 * each writer either lets the caller choose between a synchronous commit and an asynchronous apply
 * or always uses apply.
 */
package com.renneza.common.utils

import android.content.Context
import android.content.SharedPreferences

import com.renneza.common.app.BaseApp

/**
 * SharedPreferences 辅助类
 */
object SPUtils {

    /**
     * 获取sharedPreference
     */
    fun getSharedPref(): SharedPreferences = BaseApp.app.getSharedPreferences("CAMERA_", Context.MODE_PRIVATE)

    /**
     * 获取编辑器
     */
    fun getEditor(): SharedPreferences.Editor = getSharedPref().edit()

    /**
     * 获取字符串
     *
     * @param key
     */
    fun getString(key: String): String? {
        return getSharedPref().getString(key, null)
    }

    /**
     * 获取长整型
     *
     * @param key
     */
    fun getLong(key: String): Long {
        // A missing key reads as -1, so a stored -1 cannot be told apart from an absent key;
        // getInt behaves the same way.
        return getSharedPref().getLong(key, -1)
    }
    /**
     * 获取整型
     *
     * @param key
     */
    fun getInt(key: String): Int {
        return getSharedPref().getInt(key, -1)
    }

    /**
     * 获取布尔型
     *
     * @param key
     */
    fun getBoolean(key: String): Boolean {
        // A missing key reads as true, not false.
        return getSharedPref().getBoolean(key, true)
    }

    /**
     * 移除
     *
     * @param key
     */
    fun remove(key: String) {
        val editor = getEditor()
        editor.remove(key)
        // remove always writes synchronously with commit, unlike the default of the put methods.
        editor.commit()
    }

    /**
     * 添加键值对
     *
     * @param key
     * @param value
     * @param commit
     * 立即添加
     */
    fun putString(key: String, value: String?, commit: Boolean = false) {
        val editor = getSharedPref().edit()
        editor.putString(key, value)
        // With commit true the write is synchronous; if commit reports failure, the same edit is
        // retried with the asynchronous apply, whose outcome is not reported.
        if (commit) {
            if (!editor.commit()) {
                editor.apply()
            }
        } else {
            editor.apply()
        }
    }

    /**
     * 添加键值对
     *
     * @param map
     * @param commit
     * 立即添加
     */
    fun putStrings(map: Map<String, String?>, commit: Boolean = false) {
        // All entries go into one editor and are written together; a null value removes that key.
        val editor = getSharedPref().edit()
        for (entry in map.entries) {
            editor.putString(entry.key, entry.value)
        }
        if (commit) {
            if (!editor.commit()) {
                editor.apply()
            }
        } else {
            editor.apply()
        }
    }

    /**
     * 添加键值对长整型
     *
     * @param key
     * @param value
     * @param commit
     */
    fun putLong(key: String, value: Long, commit: Boolean = false) {
        val editor = getSharedPref().edit()
        editor.putLong(key, value)
        if (commit) {
            if (!editor.commit()) {
                editor.apply()
            }
        } else {
            editor.apply()
        }
    }

    /**
     * 添加键值对整型
     *
     * @param key
     * @param value
     */
    fun putInt(key: String, value: Int) {
        // putInt and putBoolean offer no commit option and always write with apply.
        val editor = getSharedPref().edit()
        editor.putInt(key, value)
        editor.apply()
    }

    /**
     * 添加键值对布尔型
     *
     * @param key
     * @param value
     */
    fun putBoolean(key: String, value: Boolean) {
        val editor = getSharedPref().edit()
        editor.putBoolean(key, value)
        editor.apply()
    }
}
