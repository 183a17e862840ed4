package io.alrinix.bridge
