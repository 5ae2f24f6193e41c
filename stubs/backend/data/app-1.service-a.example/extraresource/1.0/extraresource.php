{
 "receiverApps": {
  "version": 1,
  "url": "http://cdn.media-vendor.example/resources/receiver_apps.json"
 },
 "liveChannels": {
  "version": 1,
  "url": "http://cdn.media-vendor.example/resources/channels.json"
 },
 "sensitiveWords": {
  "version": 1,
  "url": "http://cdn.media-vendor.example/resources/sensitive_words.json"
 },
 "expire": 86400
}
