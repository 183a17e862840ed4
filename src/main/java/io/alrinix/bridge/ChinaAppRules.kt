/*
 * The name rules behind ChinaApps: which packages are never counted as China-origin (the Android
 * platform and Google's own packages, whatever their components or certificates say), and the
 * name prefixes of China-origin publishers and of the SDKs they build into their apps. The same
 * prefix test serves package names and component class names, so "com.tencent.mm" and a service
 * class "com.tencent.mm.plugin.PushService" both match "com.tencent.". Namespace prefixes end at a
 * dot, so "cn." matches "cn.wps.moffice" but not "cnn.news"; the few entries without one are whole
 * package names (e.g. "com.smile.gifmaker"), which also match their own classes.
 */
package io.alrinix.bridge

object ChinaAppRules {

    /** Platform packages: exact names, and prefixes that cover a whole namespace. */
    private val skippedNames = setOf("android")
    private val skippedPrefixes = listOf("com.android.", "com.google.", "androidx.")

    /**
     * Publisher and SDK namespaces. A component class under one of them marks the app too, e.g.
     * an app bundling "com.umeng.message.UmengIntentService" for its push messages.
     */
    private val prefixes = listOf(
        "cn.",
        "com.alibaba.",
        "com.alipay.",
        "com.taobao.",
        "com.tmall.",
        "com.eg.android.alipaygphone",
        "com.tencent.",
        "com.qq.",
        "com.baidu.",
        "com.sina.",
        "com.weibo.",
        "com.netease.",
        "com.ss.android.",
        "com.bytedance.",
        "com.kwai.",
        "com.smile.gifmaker",
        "com.kuaishou.",
        "com.xunmeng.",
        "com.jingdong.",
        "com.jd.",
        "com.meituan.",
        "com.sankuai.",
        "com.dianping.",
        "com.xiaomi.",
        "com.miui.",
        "com.huawei.",
        "com.hihonor.",
        "com.oppo.",
        "com.heytap.",
        "com.coloros.",
        "com.vivo.",
        "com.bbk.",
        "com.meizu.",
        "com.qihoo.",
        "com.qihoo360.",
        "com.umeng.",
        "com.igexin.",
        "com.getui.",
        "com.zhihu.",
        "com.douban.",
        "com.xingin.",
        "com.bilibili.",
        "tv.danmaku.",
        "com.youku.",
        "com.iqiyi.",
        "com.qiyi.",
        "com.sohu.",
        "com.ctrip.",
        "ctrip.",
        "com.autonavi.",
        "com.dragon.read",
        "com.kingsoft.",
        "com.unionpay.",
        "com.icbc.",
        "com.chinamworld.",
        "com.cmbchina.",
    )

    /** True for platform packages, which ChinaApps never lists. */
    fun isSkipped(name: String): Boolean =
        name in skippedNames || skippedPrefixes.any { name.startsWith(it) }

    /**
     * True when [name], a package or a component class name, lies under a China-origin namespace;
     * case-insensitive, as package names in the wild use both "com.eg.android.AlipayGphone" and
     * lower case.
     */
    fun matchesPrefix(name: String): Boolean =
        prefixes.any { name.startsWith(it, ignoreCase = true) }
}
