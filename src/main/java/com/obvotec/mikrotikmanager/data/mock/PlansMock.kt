/*
 * Holds pricing-tier display content as constants: a status summary, three PlanOffer tiers and a
 * footnote, none of it computed from real account state.
 */
package com.obvotec.mikrotikmanager.data.mock

// =====================================================================
// Plans / pricing — presentation content of what each tier includes.
// [PRICE] is a placeholder in the price text.
// =====================================================================
object PlansMock {
    /**
     * Fixed text, not read from usage; its "2 of 2" mirrors the Free tier's "2 routers" feature,
     * so changing that limit means editing both.
     */
    const val summary = "You are on Free · 2 of 2 routers used"

    /**
     * The order is Free, Pro, Business, each with its own PlanStyle; price is a String so a tier
     * can hold "0" or text like "[PRICE] / month".
     */
    val plans = listOf(
        PlanOffer(
            name = "Free", price = "0", audience = "Home and lab",
            features = listOf(
                "2 routers", "Dashboard, users, firewall, terminal",
                "Manual backups", "20 assistant messages / month",
            ),
            cta = "Current plan", style = PlanStyle.Current,
        ),
        PlanOffer(
            name = "Pro", price = "[PRICE] / month", audience = "Freelancers and small ISPs",
            features = listOf(
                "Up to 25 routers", "Cloud watchdog, alerts, SMS",
                "Automatic cloud backups with diff", "13 months of history",
                "Unlimited assistant",
            ),
            cta = "Upgrade to Pro", style = PlanStyle.Recommended,
        ),
        PlanOffer(
            name = "Business", price = "[PRICE] / year", audience = "Companies that keep data in-house",
            features = listOf(
                "Unlimited routers, customers, team roles",
                "Self-hosted server (Docker) on your Ubuntu",
                "Audit log export, webhooks", "Hotspot billing with local gateway",
            ),
            cta = "Talk to us", style = PlanStyle.Contact,
        ),
    )

    /**
     * Plain text kept with the plans; nothing in this object enforces what it says.
     */
    const val footnote =
        "Router credentials never leave your phone or your own server. The cloud sees only the metrics and encrypted backups you choose to send."
}
