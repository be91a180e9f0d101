package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * Hook owner in dotted form; the ASM call turns it into a slash name, with the receiver typed as
 * the directive's class or interface.
 */
private const val HOOKS = "io.embrace.android.embracesdk.SwazzledHooks"

/**
 * The directives applied to the app's classes. Each hook is a static method that takes the
 * receiver, then the method's arguments, and returns void.
 */
val swazzleDirectives: List<SwazzleDirective> = listOf(
    SwazzleDirective(
        mapOf(
            "class" to "android.webkit.WebViewClient",
            "methods" to listOf(
                mapOf(
                    "name" to "onPageStarted",
                    "descriptor" to "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
                    "hook" to "$HOOKS#onPageStarted",
                ),
            ),
        ),
    ),
    SwazzleDirective(
        mapOf(
            "interface" to "android.view.View\$OnClickListener",
            "methods" to listOf(
                mapOf("name" to "onClick", "descriptor" to "(Landroid/view/View;)V", "hook" to "$HOOKS#onClick"),
            ),
        ),
    ),
)
