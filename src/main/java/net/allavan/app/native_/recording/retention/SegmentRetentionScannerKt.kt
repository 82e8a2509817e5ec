package net.allavan.app.native_.recording.retention
