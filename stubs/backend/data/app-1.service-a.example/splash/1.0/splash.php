[
 {
  "imageUrl": "http://cdn.media-vendor.example/splash/1.png"
 }
]
