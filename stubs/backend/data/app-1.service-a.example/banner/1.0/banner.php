[
 {
  "imageUrl": "http://cdn.media-vendor.example/banner/1.png"
 },
 {
  "imageUrl": "http://cdn.media-vendor.example/banner/2.png"
 }
]
