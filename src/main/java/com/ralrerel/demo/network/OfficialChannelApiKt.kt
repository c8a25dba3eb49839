/*
 * Default number of articles per page that fetchArticles requests.
 */
@file:JvmName("OfficialChannelApiKt")

package com.ralrerel.demo.network

const val ARTICLE_PAGE_SIZE = 20
