package dev.lanretix.app
