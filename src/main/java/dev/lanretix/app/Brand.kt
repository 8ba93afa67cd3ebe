package dev.lanretix.app

/** The streaming services. */
enum class Brand { Spotify, Youtube, Apple, SoundCloud }
