package dev.lanretix.app

// ── Screen routing ─────────────────────────────────────────────────────────────

enum class AppScreen { Connect, Library, Join, Mix }
