package com.zalrevio.plugin.downloader;

/**
 * 一次解析的结果规则，由CommonDataDownloadLogic的解析方法返回
 */
public class CommonDataRule {
}
